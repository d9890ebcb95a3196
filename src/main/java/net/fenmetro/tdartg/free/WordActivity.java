/*
 * Displays one dictionary entry: the headword in a header TextView and the article HTML in a
 * WebView, plus favourite, speech, locate and ad controls. onCreate reads the entry from intent
 * extras and wires the listeners. onResume reopens the shared database held by MyApplication,
 * applies full-screen, theme, zoom and font preferences and loads the article; onPause and
 * onDestroy close that database. Horizontal flings step through the app-wide list of dictionary
 * ids by reloading entries from the database. Text passed in by the page's script through a
 * JavaScript bridge opens a find bar whose button jumps to that word.
 */
package net.fenmetro.tdartg.free;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import org.ispeech.SpeechSynthesis;
import org.ispeech.SpeechSynthesisEvent;
import org.ispeech.error.BusyException;
import org.ispeech.error.InvalidApiKeyException;
import org.ispeech.error.NoNetworkException;

//=================================================================================================
public class WordActivity extends Activity implements View.OnClickListener{
	Context _context;
	/**
	 * Raw article text for the current entry, before appState.prepareArticle turns it into the
	 * HTML kept in readyhtml.
	 */
	String descrhtml;
	/**
	 * word is what gets spoken and stored in history and favourites, while caseword is the form
	 * shown in the header; both are replaced whenever another entry is loaded.
	 */
	String word;
	String caseword;
	Integer direction;
	Integer dict_id;
	/**
	 * Index of the current entry in MyApplication's dictionary id list; -1 turns off swipe
	 * navigation in setNextWord and setPrevWord.
	 */
	Integer prevposition = -1;
	String readyhtml;
	private AdsHelper ads;
	static final int OFFER_FULL_VERSION_TRANSLATIONS_COUNT = 100;
	Long OfferFullBannerOpenTime = 0L;
	Integer parent_id;
	/**
	 * When true, the entry is recorded in history in onCreate, and onFling ignores swipes.
	 */
	Boolean cameFromWidget;
	/**
	 * Set by JsInterface.findword from the page's script and read by the locate button's click
	 * handler.
	 */
	String wordtolocate;
	Typeface embeddedFont;
	Boolean useEmbeddedFontGlobal = false;
    /**
     * Filled on each speech button tap by prepareTTSEngine; it stays null if the engine never
     * initialised.
     */
    SpeechSynthesis synthesis;
	
	// swipe thresholds and gesture detection
    private static final int SWIPE_MAX_OFF_PATH = 250;
    private static final int SWIPE_MIN_DISTANCE = 120;
    private static final int SWIPE_THRESHOLD_VELOCITY = 200;
    private GestureDetector gestureDetector;
    /**
     * Shared by the root layout, the buttons and the WebView, so a fling is detected wherever it
     * starts.
     */
    View.OnTouchListener gestureListener;

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before setContentView; the window feature cannot be requested after content is
		// set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.word);
        
    	_context = getApplicationContext();
    	FrameLayout wordfind = (FrameLayout)findViewById(R.id.word_wordtopbar);
    	// The find bar stays hidden until JsInterface.findword slides it in.
    	wordfind.setVisibility(View.GONE);
    	
    	ads = new AdsHelper();
        // ads has to exist before PayedAndFreeWorkout, which hands the ad containers to it.
        ads.create();
        
        PayedAndFreeWorkout();
		
		MyApplication appState = ((MyApplication)getApplicationContext());
		Bundle b = getIntent().getExtras();
		// The descrhtml, caseword and word extras are required, because toString on a missing
		// extra throws. getInt and getBoolean below fall back to 0 and false.
		descrhtml = b.get("descrhtml").toString();
		caseword = b.get("caseword").toString();
		word = b.get("word").toString();
		direction = b.getInt("direction");
		dict_id = b.getInt("dictid");
		parent_id = b.getInt("parentid");
		cameFromWidget = b.getBoolean("camefromwidget");
		prevposition = appState.getListPosition();
		if(cameFromWidget){
			// Entries opened from the widget are written to history here; on other paths the entry
			// is written by whatever starts this activity. In reference mode the parent id is also
			// stored so that onResume can show its path.
			appState.getDB().SetHistoryItemByQuery(word, caseword, direction, dict_id, appState.getIsReference());
			if(appState.getIsReference()){
				appState.setParentID(parent_id);
			}
		}
		
		
		String voiceType = appState.getVoiceType(direction);
		 
	    Button speechbutton = (Button)findViewById(R.id.word_SpeechButton);
	    
	    // A direction whose voice type is "none" has no speech, so the button is removed from the
	    // layout.
	    if(voiceType.equals("none")){
	    	speechbutton.setVisibility(View.GONE);
	    }else{
	    	speechbutton.setVisibility(View.VISIBLE);
	    }
	    
		TextView wordtv = (TextView)findViewById(R.id.word_wordtextView);
		// Long headwords are cut to their first 200 characters plus "...".
		if(caseword.length() > 200){
			String cutted_caseword = caseword.substring(0, 200).concat("...");
			wordtv.setText(cutted_caseword);
		}else{
			wordtv.setText(caseword);
		}
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		// The font size preference is stored as a string and parsed here, so a non-numeric value
		// makes Float.valueOf throw.
		Float fontSize = Float.valueOf(sharedPreferences.getString("fontsize", "20"));
		Float headerFontSize = fontSize;
		if (caseword.length() > 0)
			headerFontSize = 1.0f/Float.valueOf(caseword.length())*50.0f*fontSize;
		if (headerFontSize > (fontSize + 2))
			headerFontSize = fontSize +2;
		if (headerFontSize < 10)
			headerFontSize = 10f;
		wordtv.setTextSize(headerFontSize);

	    Button addtofavbutton = (Button)findViewById(R.id.word_AddFavButton);

    	// The favourite icon starts in the state stored in the database for this dict_id.
    	if(appState.getDB().IsInFavorites(dict_id).equals(true)){
    		addtofavbutton.setBackgroundResource(R.drawable.favorites);
    	}else{
    		addtofavbutton.setBackgroundResource(R.drawable.favoritesgrey);
    	}
        //-----------------------------------------------------------------------------------------
        //webviewjavascriptInterface
		 JsInterface jsInterface = new JsInterface();
   	     WebView webtv = (WebView)findViewById(R.id.word_webViewHtml);
    	 webtv.getSettings().setJavaScriptEnabled(true);
    	 // Exposes jsInterface to page script under the name "android", so the article HTML can
    	 // call android.findword(text).
    	 webtv.addJavascriptInterface(jsInterface, "android" );
	     
			// set OnClick and OnTouch Listeners for swipe recognition;
			gestureDetector = new GestureDetector(_context, new MyGestureDetector());
			// The touch listener only feeds events to the detector and returns its result.
			// MyGestureDetector.onFling always returns false, so flings never consume the event.
			gestureListener = new View.OnTouchListener() {
			    public boolean onTouch(View v, MotionEvent event) {
			        return gestureDetector.onTouchEvent(event);
			    }
			};

			LinearLayout mainlo = (LinearLayout)findViewById(R.id.word_motherLayout);
	    	mainlo.setOnClickListener(this);
	        mainlo.setOnTouchListener(gestureListener);
			// setOnClickListener keeps only the last listener, so the anonymous handlers assigned
			// further down are the ones that run for the speech and favourite buttons.
			addtofavbutton.setOnClickListener(this);
			addtofavbutton.setOnTouchListener(gestureListener);
			speechbutton.setOnClickListener(this);
			speechbutton.setOnTouchListener(gestureListener);
			webtv.setOnClickListener(this);
			webtv.setOnTouchListener(gestureListener);
		
				
				
	    //-----------------------------------------------------------------------------------------
	    Button wordlocatebutton = (Button)findViewById(R.id.word_LocateButton);
	    
	    speechbutton.setOnClickListener(new View.OnClickListener() {
	            public void onClick(View v) {
	            	// The check happens before the engine is prepared, because speaking needs the
	            	// network.
	            	boolean isinetconnected = checkInternetConnection(getBaseContext());
	            	if (isinetconnected){
	            		MyApplication appState = ((MyApplication)getApplicationContext());
	            		String voiceType = appState.getVoiceType(direction);
	            		// The voice type is read again on each tap, so it follows the direction of
	            		// whichever entry is showing after a swipe or a jump.
	            		prepareTTSEngine(voiceType);
	            		if (synthesis != null)
		                	try {
		                   		synthesis.speak(word);

		 	                } catch (BusyException e) {
								e.printStackTrace();
								Toast.makeText(_context, getString(R.string.err_sdkbusy), Toast.LENGTH_LONG).show();
							} catch (NoNetworkException e) {
								Toast.makeText(_context, getString(R.string.no_internet_connection), Toast.LENGTH_LONG).show();
							}
	            		else{
	            			Toast.makeText(_context, getString(R.string.ttsnotinit), Toast.LENGTH_LONG).show();
	            		}
	            	}
	            	else{
	            		Toast.makeText(_context, getString(R.string.no_internet_connection), Toast.LENGTH_LONG).show();
	            	}
	            }
	    	});
	    addtofavbutton.setOnClickListener(new View.OnClickListener() {
	            public void onClick(View v) {


	    			// A dict_id of 0, which is also the default when the extra is missing, makes
	    			// the tap do nothing.
	    			if(dict_id.equals(0)){ 
	    			}else{
	    			
	    			MyApplication appState = ((MyApplication)getApplicationContext());
	    			
	    			// Toggles membership: the database row is removed or added, and the icon and
	    			// toast follow the new state.
	    			Boolean isinfav = appState.getDB().IsInFavorites(dict_id);
		    		if(isinfav.equals(true)){
		    			appState.getDB().RemoveWordFromFavorite(dict_id);
		    			Toast.makeText(getApplicationContext(), getText(R.string.removedfromfav), Toast.LENGTH_SHORT).show();
		    			addtofavbutton.setBackgroundResource(R.drawable.favoritesgrey);
		    		}else{
		    			appState.getDB().SetFavoriteItemByQuery(word, caseword, direction, dict_id,appState.getIsReference());
		    			Toast.makeText(getApplicationContext(), getText(R.string.addedtofav), Toast.LENGTH_SHORT).show();
		    			addtofavbutton.setBackgroundResource(R.drawable.favorites);
		    		}
	            	}
	              }
	    	});
	    
	    LinearLayout adText = (LinearLayout) findViewById(R.id.word_bannerOfferFull);
        adText.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    //full version link in the market
                	Intent browserIntent = new Intent(Intent.ACTION_VIEW, 
                			Uri.parse("market://details?id=" + getString(R.string.linktofull)));
                	// Devices without a handler for market: links throw ActivityNotFoundException,
                	// which is ignored, so the tap has no effect.
                	try { startActivity(browserIntent); } catch (ActivityNotFoundException e) { }
                }
        });
	       
	    wordlocatebutton.setOnClickListener(new View.OnClickListener() {
          public void onClick(View v) {
          	MyApplication appState = ((MyApplication)getApplicationContext());
          	// Looks up the word that the page script last passed to findword. A null result closes
          	// the activity instead of showing an entry.
          	Word wordfound = appState.setWordToLocate(wordtolocate);
          	if(wordfound != null){
          	// Replaces every field describing the current entry, so later favourite, speech and
          	// swipe actions apply to the located word.
          	descrhtml = wordfound.getDescr();
      		readyhtml = appState.prepareArticle(descrhtml, true);
      		word = wordfound.getWord();
      		caseword = wordfound.getCaseWord();
      		direction = wordfound.getDir();
      		dict_id = wordfound.getID();
      		
  			WebView webtv = (WebView)findViewById(R.id.word_webViewHtml);
  			// A null base URL with about:blank as history URL loads the HTML string directly,
  			// without a file or network origin.
  			webtv.loadDataWithBaseURL(null, readyhtml, "text/html", "utf-8", "about:blank");
  			
  			TextView wordtv = (TextView)findViewById(R.id.word_wordtextView);
  			if(caseword.length()>200){
  				String cutted_caseword = caseword.substring(0, 200).concat("...");
  				wordtv.setText(cutted_caseword);
  			}else{
  				wordtv.setText(caseword);
  			}
  			SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(_context);
  			Float fontSize = Float.valueOf(sharedPreferences.getString("fontsize", "20"));
			Float headerFontSize = fontSize;
			if (caseword.length() > 0)
				headerFontSize = 1.0f/Float.valueOf(caseword.length())*50.0f*fontSize;
			if (headerFontSize > (fontSize + 2))
				headerFontSize = fontSize +2;
			if (headerFontSize < 10)
				headerFontSize = 10f;
  			wordtv.setTextSize(headerFontSize);
  			
  			if(appState.getDB().IsInFavorites(dict_id).equals(true)){
        		addtofavbutton.setBackgroundResource(R.drawable.favorites);
        	}else{
        		addtofavbutton.setBackgroundResource(R.drawable.favoritesgrey);
        	}
  			
  			// A located word is written to history the same way a swiped-to entry is.
  			appState.getDB().SetHistoryItemByQuery(word, caseword, direction, dict_id, appState.getIsReference());

  			FrameLayout wordfind = (FrameLayout)findViewById(R.id.word_wordtopbar);
  			// Hides the find bar again once the jump is done.
  			wordfind.setVisibility(View.GONE);
  			if(appState.getVoiceType(direction).equals("none")){
  		    	speechbutton.setVisibility(View.GONE);
  		    }else{
  		    	speechbutton.setVisibility(View.VISIBLE);
  		    }
          }else{
          	finish();
          }
          }
  	});

	}
	//=============================================================================================
	@Override
    protected void onDestroy() {
        super.onDestroy();
    	// Tears down ads, closes the shared database and resets the stored parent id to 0, so a
    	// later screen does not inherit this entry's reference path.
    	ads.destroy();
	    MyApplication appState = ((MyApplication)getApplicationContext());
		appState.getDB().close();
		appState.setParentID(0);	
    }
	//=============================================================================================
	  @Override
	  public boolean onCreateOptionsMenu(Menu menu) {
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.layout.context_menu_word, menu);
	    return true;
	  }
//=============================================================================================
	  @Override public void onPause() {
		    super.onPause();
		    MyApplication appState = ((MyApplication)getApplicationContext());
			// The database is closed whenever the activity leaves the foreground; onResume reopens
			// it before any query runs.
			appState.getDB().close();
		  }
	  
	//=============================================================================================
	    @Override
	    public boolean onPrepareOptionsMenu(Menu menu) {
	        // Index 2 is the third item of context_menu_word, the remove-ads entry. It is hidden
	        // when the isfree string resource is "false".
	        MenuItem removeads = menu.getItem(2);
	        if (getString(R.string.isfree).equals("false")){
	        	removeads.setVisible(false);
	        }else{
	        	removeads.setVisible(true);
	        }
	        return true;
	    }
	//=============================================================================================
	   @SuppressLint("NewApi")
	@Override
	    public void onResume() {
	        super.onResume();
	        MyApplication appState = ((MyApplication)getApplicationContext());
	        // Reopens the database closed by onPause; every query below depends on it being open.
	        if (appState.getDB().isOpened() == false){
	        	appState.getDB().openDataBase();
	        }
	        
	        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
			Boolean fullScreen = sharedPreferences.getBoolean("showFullScreen", false);
			LinearLayout toplayout = ((LinearLayout)findViewById(R.id.word_topLinearLayout));
			TextView topTextView = ((TextView)findViewById(R.id.word_TitleTextView));
			
			// Both branches show the parent's path in reference mode. Outside reference mode the
			// top bar is hidden in full screen and shown otherwise. Then the window's full-screen
			// flag is set or cleared.
			if (fullScreen == true) {
				if (appState.getIsReference()){
					String path = appState.getDB().getPathString(appState.getParentID());
	        		// An empty path falls back to the app's short name. The path is then cut at
	        		// 200 characters and sized with the same 50 × fontSize / length rule, clamped
	        		// between 10 and fontSize + 2.
	        		if (path.equals("")){
	        			path = getString(R.string.shortname);
	        		}

					if (path.length() > 200) {
						String cutted_path = path.substring(0, 200).concat("...");
						topTextView.setText(cutted_path);
					} else {
						topTextView.setText(path);
					}
					Float fontSize = Float.valueOf(sharedPreferences.getString("fontsize", "20"));
					Float headerFontSize = fontSize;
					if (path.length() > 0)
						headerFontSize = 1.0f/Float.valueOf(path.length())*50.0f*fontSize;
					if (headerFontSize > (fontSize + 2))
						headerFontSize = fontSize +2;
					if (headerFontSize < 10)
						headerFontSize = 10f;
					topTextView.setTextSize(headerFontSize);
				} else {
					toplayout.setVisibility(View.GONE);
				}
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			} else {
				if (appState.getIsReference()){
					String path = appState.getDB().getPathString(appState.getParentID());
	        		if (path.equals("")){
	        			path = getString(R.string.shortname);
	        		}
					if (path.length() > 200) {
						String cutted_path = path.substring(0, 200).concat("...");
						topTextView.setText(cutted_path);
					} else {
						topTextView.setText(path);
					}
					Float fontSize = Float.valueOf(sharedPreferences.getString("fontsize", "20"));
					Float headerFontSize = fontSize;
					if (path.length() > 0)
						headerFontSize = 1.0f/Float.valueOf(path.length())*50.0f*fontSize;
					if (headerFontSize > (fontSize + 2))
						headerFontSize = fontSize +2;
					if (headerFontSize < 10)
						headerFontSize = 10f;
					topTextView.setTextSize(headerFontSize);
				} else {
					toplayout.setVisibility(View.VISIBLE);
				}
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		    }
	        
	        TextView word = (TextView)findViewById(R.id.word_wordtextView);
	        TextView wordtolocate = (TextView)findViewById(R.id.word_wordSrch);
	        Float fontSize = Float.valueOf(sharedPreferences.getString("fontsize", "20"));
	        wordtolocate.setTextSize(fontSize);
	        WebView webtv = (WebView)findViewById(R.id.word_webViewHtml);
	        // Zoom is only set up in reference mode. Built-in zoom follows the webviewZoom
	        // preference, which defaults to true. From Honeycomb on, the on-screen zoom buttons
	        // are hidden, leaving pinch zoom.
	        if (appState.getIsReference()){
	           Boolean webviewZoom = sharedPreferences.getBoolean("webviewZoom", true);
	           webtv.getSettings().setSupportZoom(true);
	           if (webviewZoom == true)
	        	   webtv.getSettings().setBuiltInZoomControls(true);
	           else
	        	   webtv.getSettings().setBuiltInZoomControls(false);
	           if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
	        	   webtv.getSettings().setDisplayZoomControls(false);
	               
	        }
	    
	        // Background, top bar and text colours come from MyApplication, so a theme changed in
	        // the settings screen shows up when this screen resumes.
	        getWindow().setBackgroundDrawableResource(appState.getBackground());
	        toplayout.setBackgroundResource(appState.getTopBackground());
	        word.setTextColor(getResources().getColor(appState.getTextColor()));
	        wordtolocate.setTextColor(getResources().getColor(appState.getDescrColor()));
	                                                                             
	        // The header is rebuilt here as well, so the size rule uses the current font size
	        // preference.
	        if(caseword.length() > 200){
	        	String cutted_caseword = caseword.substring(0, 200).concat("...");
	        	word.setText(cutted_caseword);
	        }else{
	        	word.setText(caseword);
	        }
	        Float headerFontSize = fontSize;
			if (caseword.length() > 0)
				headerFontSize = 1.0f/Float.valueOf(caseword.length())*50.0f*fontSize;
			if (headerFontSize > (fontSize + 2))
				headerFontSize = fontSize +2;
			if (headerFontSize < 10)
				headerFontSize = 10f;
	        word.setTextSize(headerFontSize);
	        // The article is rebuilt from descrhtml and reloaded on every resume, so it shows the
	        // entry current at that moment.
	        readyhtml = appState.prepareArticle(descrhtml, true);
			webtv.loadDataWithBaseURL(null, readyhtml, "text/html", "utf-8", "about:blank");
	        // A transparent page lets the window background show through.
	        webtv.setBackgroundColor(Color.TRANSPARENT);
	        // The embedded typeface is only applied to the header and find bar views, and defaults
	        // to on.
	        useEmbeddedFontGlobal = sharedPreferences.getBoolean("useEmbeddedFont", true);
	        if(useEmbeddedFontGlobal){
	        	embeddedFont = appState.getTypeFace();
	        	wordtolocate.setTypeface(embeddedFont);
	        	word.setTypeface(embeddedFont);
	        }
	    }
	   
	//=============================================================================================
		@Override
		public boolean onOptionsItemSelected(MenuItem item) {
		    // Handle item selection
		    switch (item.getItemId()) {
		        case R.id.word_submenu_settings:
		        	// Settings and info are both started for a result with request code 0, and the
		        	// result is not handled. The theme, font and zoom changes take effect through
		        	// onResume when this screen returns.
		        	startActivityForResult(new Intent(getBaseContext(), Preferences.class), 0);
		            return true;
	            case R.id.word_submenu_viewinfo:
	            	startActivityForResult(new Intent(getBaseContext(), InfoActivity.class), 0);
	        		return true;
	            case R.id.word_submenu_removeads:
	            	// Intent to buy full version
	            	Intent browserIntent = new Intent(Intent.ACTION_VIEW, 
                				Uri.parse("market://details?id=" + getString(R.string.linktofull)));
	 	                // As with the banner, a missing market handler is ignored.
	 	                try { startActivity(browserIntent); } catch (ActivityNotFoundException e) { }
	        	    return true;
		        default:
		            return super.onOptionsItemSelected(item);
		    }
		}

	//=============================================================================================
	    @Override
	     public void onClick(View v) {
	        
	    }
	    
//=============================================================================================
	    // Gesture detection
	    class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {
	        @Override
	        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
	        	// Swipes are ignored for entries opened from the widget.
	        	if (!cameFromWidget){
		            try {
		                // A fling that drifts more than 250 px vertically is not treated as
		                // horizontal. For example, a 300 px leftward fling that rises 260 px is
		                // dropped.
		                if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH)
		                        return false;
		                // right to left swipe
		                if(e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
		                    setNextWord();
		                }  else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
		                    setPrevWord();
		                }
		                
		            } catch (Exception e) {
		            	e.printStackTrace();
		            }
	        	}
	            return false;
	        }

	    }

//=============================================================================================
	    public static boolean checkInternetConnection(Context context) {
	        // The device counts as online only if there is an active network that reports itself
	        // both available and connected.
	        ConnectivityManager conMgr = (ConnectivityManager) context.getSystemService(CONNECTIVITY_SERVICE);

	        if (conMgr.getActiveNetworkInfo() != null
	                && conMgr.getActiveNetworkInfo().isAvailable()
	                && conMgr.getActiveNetworkInfo().isConnected()) {
	            return true;
	        } else {
	            return false;
	        }
	    }
	    
//=============================================================================================
	    private void prepareTTSEngine(String voice) {
	        try {
		    	// Runs on every speech tap, re-registering the callbacks and setting the voice for
		    	// the current direction. If getInstance throws on the first call, synthesis stays
		    	// null and the caller shows the not-initialised message.
		    	synthesis = SpeechSynthesis.getInstance(this);
		    	synthesis.setSpeechSynthesisEvent(new SpeechSynthesisEvent() {
		    		public void onPlayStart() { }
		    		public void onPlaySuccessful() { }
		    		public void onPlayStopped() { }
		    		public void onPlayFailed(Exception e) {
		    			Toast.makeText(_context, "Play failed", Toast.LENGTH_LONG).show();
		    		}
		    		public void onPlayCanceled() { }
		    	});
		        synthesis.setVoiceType(voice);

	        } catch (InvalidApiKeyException e) {
	        	Toast.makeText(_context, "ERROR: Invalid API key", Toast.LENGTH_LONG).show();
	        }
	    }
//=============================================================================================
	    public void setNextWord(){
	    	MyApplication appState = ((MyApplication)getApplicationContext());
 			// Moves forward through the app's dictionary id list, wrapping from the last index to
 			// 0. Positions whose id exceeds 100000000 are skipped.
 			if (!prevposition.equals(-1)){
						Integer nextposition = prevposition +1 ;
						if (prevposition.equals(appState.getDictIDCount()-1)){
							nextposition = 0;
						}
							// Only ids below 100000000 are counted. With fewer than two such
							// positions nothing changes, because there is no other entry to move
							// to.
							int cnt = 0;
							for (int ind = 0; ind < appState.getDictIDCount(); ind++) {
								if (appState.getDictIDAtPos(ind) < 100000000) {
									cnt += 1;
								}
							}
							if (cnt >= 2){
								// Advances until it reaches a usable id or comes back to the
								// start. For example, with ids [5, 200000000, 7] and prevposition
								// 0: next becomes 1, which is skipped, then 2, and id 7 is loaded.
								while(appState.getDictIDAtPos(nextposition)>100000000 && !prevposition.equals(nextposition)){
									nextposition = nextposition + 1;
									if (nextposition.equals(appState.getDictIDCount())){
										nextposition = 0;
									}
								}
								if (!prevposition.equals(nextposition)){
									// dict_id and prevposition advance before the query, so the
									// position moves even if the cursor has no row.
									dict_id = appState.getDictIDAtPos(nextposition);
									prevposition = nextposition;
									Cursor cur = appState.getDB().fetchDescrsByQuery(dict_id);
									if (cur.moveToFirst()) {
										int wordColumn = cur.getColumnIndex("word");
										int casewordColumn = cur.getColumnIndex("caseword");
										int directionColumn = cur.getColumnIndex("direction");
										// Encrypted databases keep the article as a blob in
										// descrblob, which Decrypter turns into text. Plain ones
										// keep it in the descr column.
										if (appState.getDB().isEncrypted ){
											int descrColumn = cur.getColumnIndex("descrblob");
											byte[] descrencrypted = cur.getBlob(descrColumn);
											Decrypter decrypter = new Decrypter();
											descrhtml = decrypter.decrypt(descrencrypted);
										} else{
											int descrColumn = cur.getColumnIndex("descr");
											descrhtml = cur.getString(descrColumn);
										}
										word = cur.getString(wordColumn);
										caseword = cur.getString(casewordColumn);
										direction = cur.getInt(directionColumn);
									}
									// The cursor is closed before the history write, which queries
									// the database again.
									cur.close();
									// Every swiped-to entry is added to history, then the header,
									// article, favourite icon and speech button are refreshed as
									// in onCreate.
									appState.getDB().SetHistoryItemByQuery(word, caseword, direction, dict_id, appState.getIsReference());
				    				readyhtml = appState.prepareArticle(descrhtml, true);
				    				WebView webtv = (WebView)findViewById(R.id.word_webViewHtml);
									TextView wordtv = (TextView)findViewById(R.id.word_wordtextView);
									if(caseword.length()>200){
										String cutted_caseword = caseword.substring(0, 200).concat("...");
										wordtv.setText(cutted_caseword);
									}else{
										wordtv.setText(caseword);
									}
									SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(_context);
					    			Float fontSize = Float.valueOf(sharedPreferences.getString("fontsize", "20"));
					    			Float headerFontSize = fontSize;
					    			if (caseword.length() > 0)
					    				headerFontSize = 1.0f/Float.valueOf(caseword.length())*50.0f*fontSize;
					    			if (headerFontSize > (fontSize + 2))
					    				headerFontSize = fontSize +2;
					    			if (headerFontSize < 10)
					    				headerFontSize = 10f;
									wordtv.setTextSize(headerFontSize);
									webtv.loadDataWithBaseURL(null, readyhtml, "text/html", "utf-8", "about:blank");
									webtv.setBackgroundColor(Color.TRANSPARENT);
									Button addfavbutton = (Button)findViewById(R.id.word_AddFavButton);
									// The favourite button is made visible before its icon is set
									// from the database.
									addfavbutton.setVisibility(View.VISIBLE);
									Boolean isinfav = appState.getDB().IsInFavorites(dict_id);
							    	if(isinfav.equals(true)){
							    		addfavbutton.setBackgroundResource(R.drawable.favorites);
							    	}else{
							    		addfavbutton.setBackgroundResource(R.drawable.favoritesgrey);
							    	}
									String voiceType = appState.getVoiceType(direction);
								    Button speechbutton = (Button)findViewById(R.id.word_SpeechButton);
								    if(voiceType.equals("none")){
								    	speechbutton.setVisibility(View.GONE);
								    }else{
								    	speechbutton.setVisibility(View.VISIBLE);
								    }
								}
							}
		}
	}
//=============================================================================================
	public void setPrevWord(){
		MyApplication appState = ((MyApplication)getApplicationContext());
		// Mirrors setNextWord in the other direction: it wraps from index 0 to the last index and
		// skips ids above 100000000 while stepping backward.
		if (!prevposition.equals(-1)){
					Integer nextposition = prevposition -1 ;
					if (prevposition.equals(0)){
						// With ids [5, 200000000, 7] and prevposition 0, next starts at 2, and id
						// 7 is loaded without any skipping.
						nextposition = appState.getDictIDCount() - 1;
					}
						int cnt = 0;
						for (int ind = 0; ind < appState.getDictIDCount(); ind++) {
							if (appState.getDictIDAtPos(ind) < 100000000) {
								cnt += 1;
							}
						}
						if (cnt >= 2){
							while(appState.getDictIDAtPos(nextposition)>100000000 && !prevposition.equals(nextposition)){
								nextposition = nextposition - 1;
								// Stepping below 0 wraps to the last index, so the loop stays
								// within the list.
								if (nextposition.equals(-1)){
									nextposition = appState.getDictIDCount()-1;
								}
							}
							if (!prevposition.equals(nextposition)){
								dict_id = appState.getDictIDAtPos(nextposition);
								prevposition = nextposition;
								Cursor cur = appState.getDB().fetchDescrsByQuery(dict_id);
								if (cur.moveToFirst()) {
									int wordColumn = cur.getColumnIndex("word");
									int casewordColumn = cur.getColumnIndex("caseword");
									int directionColumn = cur.getColumnIndex("direction");
									if (appState.getDB().isEncrypted ){
										int descrColumn = cur.getColumnIndex("descrblob");
										byte[] descrencrypted = cur.getBlob(descrColumn);
										Decrypter decrypter = new Decrypter();
										descrhtml = decrypter.decrypt(descrencrypted);
									} else{
										int descrColumn = cur.getColumnIndex("descr");
										descrhtml = cur.getString(descrColumn);
									}
									word = cur.getString(wordColumn);
									caseword = cur.getString(casewordColumn);
									direction = cur.getInt(directionColumn);
								}
								cur.close();
								appState.getDB().SetHistoryItemByQuery(word, caseword, direction, dict_id, appState.getIsReference());
			    				readyhtml = appState.prepareArticle(descrhtml, true);
			    				WebView webtv = (WebView)findViewById(R.id.word_webViewHtml);
								TextView wordtv = (TextView)findViewById(R.id.word_wordtextView);
								// On this path the header is cut at 400 characters rather than
								// 200.
								if(caseword.length()>400){
				        			String cutted_caseword = caseword.substring(0, 400).concat("...");
				        			wordtv.setText(cutted_caseword);
				        		}else{
				        			wordtv.setText(caseword);
				        		}
								SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
				    			Float fontSize = Float.valueOf(sharedPreferences.getString("fontsize", "20"));
				    			Float headerFontSize = fontSize;
				    			if (caseword.length() > 0)
				    				headerFontSize = 1.0f/Float.valueOf(caseword.length())*50.0f*fontSize;
				    			if (headerFontSize > (fontSize + 2))
				    				headerFontSize = fontSize +2;
				    			if (headerFontSize < 10)
				    				headerFontSize = 10f;
								wordtv.setTextSize(headerFontSize);
								webtv.loadDataWithBaseURL(null, readyhtml, "text/html", "utf-8", "about:blank");
								webtv.setBackgroundColor(Color.TRANSPARENT);
								Button addfavbutton = (Button)findViewById(R.id.word_AddFavButton);
								addfavbutton.setVisibility(View.VISIBLE);
								Boolean isinfav = appState.getDB().IsInFavorites(dict_id);
						    	if(isinfav.equals(true)){
						    		addfavbutton.setBackgroundResource(R.drawable.favorites);
						    	}else{
						    		addfavbutton.setBackgroundResource(R.drawable.favoritesgrey);
						    	}								
								String voiceType = appState.getVoiceType(direction);
							    Button speechbutton = (Button)findViewById(R.id.word_SpeechButton);
								 if(voiceType.equals("none")){
								    	speechbutton.setVisibility(View.GONE);
								    }else{
								    	speechbutton.setVisibility(View.VISIBLE);
								    }
							}
						}
		}
}
    
	 
	    public void PayedAndFreeWorkout(){
	    	LinearLayout parent = (LinearLayout) findViewById(R.id.word_AdParentLinearLayout);
	        LinearLayout offerFullLayout = (LinearLayout) findViewById(R.id.word_bannerOfferFull);
	    	// Picks ad handling from the isfree string resource: "false" selects the paid layout,
	    	// and any other value the free one.
	    	if (getString(R.string.isfree).equals("false")){
	        	ads.paidApp(parent, offerFullLayout, this);
	        }else{
	        	ads.freeApp(parent, offerFullLayout, this);
	        }
	    }
//=============================================================================================	   
		private class JsInterface
		{
			/**
			 * Called from page script, on the WebView's script thread rather than the UI thread,
			 * so the view changes are posted with runOnUiThread.
			 */
			public void findword(String msg){
			   // The word is stored in a field so the locate button can look it up later. A second
			   // call before that tap replaces it.
			   wordtolocate = msg;
				
				runOnUiThread(new Runnable(){
    		        public void run() {
    		        	TextView wordtextview = (TextView)findViewById(R.id.word_wordSrch);
    		        	wordtextview.setText(wordtolocate);
    		        	FrameLayout wordfind = (FrameLayout)findViewById(R.id.word_wordtopbar);
    		        	Animation slideDown = AnimationUtils.loadAnimation(_context,
    		                    R.anim.slide_down_in);
    		        	// Slides the find bar down into view, showing the passed word next to the
    		        	// locate button.
    		        	wordfind.startAnimation(slideDown);
    		        	wordfind.setVisibility(View.VISIBLE);
    		        }
				});
		    }
		}
}
