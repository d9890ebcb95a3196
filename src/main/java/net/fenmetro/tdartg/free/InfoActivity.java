/*
 * Shows the app's information screen. onCreate builds the description with the database and
 * program versions, decides whether the get-full button appears, and wires the touch and click
 * handlers. onResume reapplies the theme-dependent look from preferences and the application
 * object each time the screen returns. Both methods run the same string-resource test to turn the
 * app name into a link. A left-to-right fling on the main layout, seen by the inner gesture
 * listener, closes the screen.
 */
package net.fenmetro.tdartg.free;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class InfoActivity extends Activity implements View.OnClickListener{
	/**
	 * Fling limits in pixels and pixels per second: horizontal travel must exceed 120, speed must
	 * exceed 200, and vertical drift above 250 rejects the fling.
	 */
	private static final int SWIPE_MIN_DISTANCE = 120;
	private static final int SWIPE_MAX_OFF_PATH = 250;
	private static final int SWIPE_THRESHOLD_VELOCITY = 200;
	private GestureDetector gestureDetector;
	/**
	 * Passes touches on the main layout to gestureDetector; it is created in onCreate.
	 */
	View.OnTouchListener gestureListener;	
	
	@Override
	public void onResume() { 
	    super.onResume();
	    
	    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this); //получаем экземпляр настроек, на них будут влиять параметры, указанные в preferences.xml.
	    MyApplication appState = ((MyApplication)getApplicationContext());
	    
	    //проверяем, открыта ли БД. если нет - открываем.
    	if (!appState.getDB().isOpened()) {
    		appState.getDB().openDataBase();
    	}

		//Получаем тему
	    String theme = sharedPreferences.getString("listTheme", "2");
		// The theme preference is stored as a string, so "3" parses to 3 and picks the black image
		// in the switch below.
		int themeid = Integer.valueOf(theme);		
	    
	    //Полноэкранный режим или нет? Взависимости от этого показываем или скрываем топлэйаут.
		Boolean fullScreen = sharedPreferences.getBoolean("showFullScreen", false);
		// The top layout is hidden in fullscreen and shown otherwise.
		LinearLayout toplayout = (LinearLayout) findViewById(R.id.info_topLinearLayout);
		if (fullScreen) {
			toplayout.setVisibility(View.GONE);
			//полноэкранный режим
			getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN);
		} else {
			toplayout.setVisibility(View.VISIBLE);
			//убираем полноэкранный режим
			getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN); 
		}
		
		//Задаем фон для Activity
		getWindow().setBackgroundDrawableResource(appState.getBackground());
		
		//Задаем фон для toplayout
		toplayout.setBackgroundResource(appState.getTopBackground());
		
		//Задаем параметры для appname
		TextView tv1 = (TextView) findViewById(R.id.info_Appname);
		tv1.setTextColor(getResources().getColor(appState.getTextColor()));		
		// Only when the full-version id contains one of these two substrings does the title become
		// underlined text; onCreate runs the same test before attaching its click handler, so both
		// checks must change together.
		if (getString(R.string.linktofull).contains("caloriesrus") || getString(R.string.linktofull).contains("dobavkirus")) {
			String str = "<u>"+getString(R.string.calorizator)+" Calorizator.ru</u>";
			tv1.setText(Html.fromHtml(str));
		}
		
		//Задаем параметры для текста
		TextView tv2 = (TextView) findViewById(R.id.info_textViewHtml);
		tv2.setTextColor(getResources().getColor(appState.getTextColor()));

		//Задаем параметры для ispeech
		ImageView isiv = (ImageView) findViewById(R.id.info_ispeechimg);
		
		//Задаем параметры для кнопки
		Button bt = (Button) findViewById(R.id.info_GetFullButton);
		// MULTIPLY tints the button's existing background drawable with the theme colour rather
		// than replacing it.
		bt.getBackground().setColorFilter(getResources().getColor(appState.getButtonColor()), PorterDuff.Mode.MULTIPLY);
		
		//в зависимости от выбранной темы меняем картинку ispeech
		switch (themeid) {
		case 1:	isiv.setImageResource(R.drawable.ispeechwhite);		
	     		break;
		case 2:	isiv.setImageResource(R.drawable.ispeechwhite);
				break;
		case 3:	isiv.setImageResource(R.drawable.ispeechblack);	     		
	     		break;
		case 4:	isiv.setImageResource(R.drawable.ispeechblack);	     		
	     		break; 
		case 5:	isiv.setImageResource(R.drawable.ispeechblack);
		   		break;	 
		case 6:	isiv.setImageResource(R.drawable.ispeechblack);
	    		break;
		case 7:	isiv.setImageResource(R.drawable.ispeechwhite);
	    		break; 
		case 8:	isiv.setImageResource(R.drawable.ispeechblack);
	    		break;
		}	
	}	
	
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Must run before setContentView, because Android rejects window feature requests once
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.info);
        
        TextView htmltv = (TextView) findViewById(R.id.info_textViewHtml);		
        
        PackageInfo pinfo;
        String versionName;
        try {
            // The program version is versionName plus versionCode joined by a dot; name "2.1" with
            // code 15 gives "2.1.15". If the package is not found, it falls back to "1.0".
            pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            Integer versionNum = pinfo.versionCode;
            versionName = pinfo.versionName;
            versionName = versionName.concat(".").concat(versionNum.toString());
        	} catch (PackageManager.NameNotFoundException e) {
        		e.printStackTrace();
        		versionName = "1.0";
        	}
            
        	// Built as HTML so that the <br /> breaks render through Html.fromHtml below.
        	String s = getString(R.string.description) + "<br /><br />Database version: " + getString(R.string.version) + "<br />Program version: "+versionName+"<br />"+getString(R.string.copyright);

            htmltv.setText(Html.fromHtml(s)); 
            
            
            Button linktofullButton = (Button) findViewById(R.id.info_GetFullButton);
    		// The button is shown only when isfree is anything but "false" and a full-version id
    		// is set; otherwise GONE hides it and frees its space.
    		if (!getString(R.string.isfree).equals("false") && !getString(R.string.linktofull).equals("")) {
    			linktofullButton.setVisibility(View.VISIBLE);
    		} else {
    			linktofullButton.setVisibility(View.GONE);
    		}
    		
    		gestureDetector = new GestureDetector(getBaseContext(), new MyGestureDetector());
            // Returns what the detector reports, so unhandled touches stay unconsumed and can
            // still reach the layout's own click handling.
            gestureListener = new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    if (gestureDetector.onTouchEvent(event)) {
                        return true;
                    }
                    return false;
                }
            };

		// The touch listener runs before the click listener, and the click fires only when onTouch
		// returns false.
		LinearLayout mainlo = (LinearLayout) findViewById(R.id.info_motherLayout);
		mainlo.setOnClickListener(this);
	    mainlo.setOnTouchListener(gestureListener);
	    
	    ImageView isiv = (ImageView) findViewById(R.id.info_ispeechimg);
	    // The website opens from onTouch, so it runs for each touch event the image receives;
	    // returning false lets the view go on handling the event.
	    isiv.setOnTouchListener(new View.OnTouchListener() {
	        public boolean onTouch(View v, MotionEvent event) {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.ispeech.com"));
                    startActivity(browserIntent);
	            return false;
	        }
	     });

	     linktofullButton.setOnClickListener(new View.OnClickListener() {		
			public void onClick(View v) {
				  // Uses the market: scheme, which needs an app that handles it; with none the tap
				  // does nothing.
				  Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getString(R.string.linktofull)));
				  try { startActivity(browserIntent); } catch (ActivityNotFoundException e) { }
			}
		});
			
		// Same substring test as in onResume; here it makes the title open a website when tapped.
		if (getString(R.string.linktofull).contains("caloriesrus") || getString(R.string.linktofull).contains("dobavkirus")) {
			TextView tv1 = (TextView) findViewById(R.id.info_Appname);
			tv1.setOnClickListener(new View.OnClickListener() {		
				public void onClick(View v) {
						Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.calorizator.ru"));
						startActivity(browserIntent);
				}
			});
		}
    }

    public void onClick(View v) {
        
    }

    /**
     * onFling returns false on every path, so the touch listener never reports a fling as
     * consumed.
     */
    class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {
    	@Override
    	    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
    	        try {
    	            // A fling from (50,200) to (250,230) at 500 px/s drifts 30 vertically, so it
    	            // passes this check; its rightward travel of 200 is above 120 and it ends the
    	            // screen below.
    	            if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH)
    	                return false;
    	            // Свайп справа налево.
    	            if(e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
 
    	            // Свайп слева направо.
    	            } else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
    	            	finish();	            	
    	            }
    	        } catch (Exception e) {
    	            // nothing
    	        }
    	        return false;
    	      }
    	
    	}
}
