/*
 * Main screen of a dictionary or reference app. Text typed in the search box goes to
 * setListFromDB, which fills the parallel lists names and dictids from the application's database,
 * and the ListView draws them through MyCustomAdapter. Tapping a row does one of three things: it
 * opens a directory by starting another MainActivity, it shows the article in the right-hand pane
 * when showArticleNear is set, or it hands the article to WordActivity. Swipes in the pane step
 * through neighbouring articles. The fields word, caseword, descrhtml, direction and dict_id hold
 * the article on show; the favourite, speech and full-screen buttons read them, and onResume
 * redraws from them. onCreate opens the database, onPause closes it and onResume reopens it. Free
 * builds get ads, a rating prompt and a +1 button, while paid builds run a license check.
 */
package net.fenmetro.tdartg.free;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings.Secure;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.GestureDetector.SimpleOnGestureListener;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.ServerManagedPolicy;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;

import org.ispeech.SpeechSynthesis;
import org.ispeech.SpeechSynthesisEvent;
import org.ispeech.error.BusyException;
import org.ispeech.error.InvalidApiKeyException;
import org.ispeech.error.NoNetworkException;

@SuppressLint({ "NewApi", "SetJavaScriptEnabled" })
public class MainActivity extends Activity implements OnClickListener {

	static final int DIALOG_LICENSE = 1;
	static final int DIALOG_UPDATEDB = 2;
	
	// Rating prompt; app_launched is called only in free builds, on every resume and on every
	// article shown in the side pane.
	AppRater appRater;
	Handler mHandler;
	// Set true at the end of onResume and false in onPause. The update task reads it so that its
	// dialog only opens while this screen is in front.
	Boolean activityIsVisible = false;
	// +1 button; onResume picks the URL it targets and whether it shows, and its click listener
	// records the vote in preferences.
	private com.google.android.gms.plus.PlusOneButton mPlusOneButton;
	private static final int PLUS_ONE_REQUEST_CODE = 0;

	// Created only when the isfree string is "false", so it stays null in free builds; onDestroy
	// and PayedAndFreeWorkout check the same string before touching it.
	private LicenseChecker mChecker;
	private LicenseCheckerCallback mLicenseCheckerCallback;	
	private static final byte[] SALT = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
	static final int OFFER_FULL_VERSION_TRANSLATIONS_COUNT = 100;
	// _context is the base context, used for toasts and preferences; _this is the activity itself,
	// needed where a window is built, such as the AlertDialog in the license callback and the
	// rating prompt.
	Context _context;
	Context _this;
	// names and dictids run in parallel: entry i of names is the row label and entry i of dictids
	// its database id. Directory ids are stored plus 100000000, so any value above that marks a
	// directory row. Both lists are always cleared and refilled together, and namesAA wraps names
	// itself, so notifyDataSetChanged is enough to redraw.
	ArrayList<String> names;
	ArrayList<Integer>dictids;
	MyCustomAdapter namesAA;
	// Filled by prepareTTSEngine on every speech-button tap; it stays null until a tap gets an
	// instance, and the click handler checks for that.
	SpeechSynthesis synthesis;
	checkDBUpdateTask chkDBUpd;
	private AdsHelper ads;
	// Typeface from the application state, applied to the search field, the word header and every
	// list row when useEmbeddedFontGlobal is true; onResume sets both from the useEmbeddedFont
	// preference.
	Typeface embeddedFont;
	Boolean useEmbeddedFontGlobal = false;
	// Whether a tapped article opens in the pane beside the list rather than in WordActivity.
	// onCreate, each row tap and onResume read it from the showArticleNearList preference with a
	// screen-size default; the fling handler uses it to decide what a swipe does.
	Boolean showArticleNear;
	// Text passed from the article page through JsInterface.findword; the locate button hands it
	// to the application state to look up.
	String wordtolocate;
	// List text size read from the fontsize preference in onResume; the adapter also derives row
	// padding from it.
	Float fontSize = 20.0f;
	// Theme number 1 to 8 from the listTheme preference; MyCustomAdapter maps it to a selected-row
	// background and a text colour.
	Integer themeid = 2;
	// State of the article on show: descrhtml is the stored article body, readyhtml what
	// prepareArticle makes of it for the WebView, word and caseword its key and display form.
	String dir1locale = "", dir2locale = "", descrhtml = "", word = "", caseword = "", readyhtml = "";
	// prevposition is the selected list row, -1 meaning none. dictdirection is the search
	// direction filter (0 both, 1 or 2 one way). currentparentid is the reference directory this
	// screen lists. CurrentGooglePlusVoteAddressType (1 or 2) tells the +1 listener which
	// preference to write.
	Integer direction = 0, dict_id = 0, parent_id = 0, prevposition = -1, dictdirection = 0, currentparentid = 0, CurrentGooglePlusVoteAddressType = 1;
	
	// Public key LicenseChecker uses to verify signed license responses.
	String BASE64_PUBLIC_KEY = "YOUR_BASE64_PUBLIC_KEY";

	// Swipe limits in pixels and pixels per second. For example, a 150 px horizontal move with 40
	// px of vertical drift at 300 px/s counts as a swipe; 100 px of movement, or 260 px of
	// vertical drift, does not.
	private static final int SWIPE_MIN_DISTANCE = 120;
	private static final int SWIPE_MAX_OFF_PATH = 250;
	private static final int SWIPE_THRESHOLD_VELOCITY = 200;

	// One detector shared by every view that gets gestureListener, so a swipe over the layouts or
	// the buttons is handled the same way.
	private GestureDetector gestureDetector;
	View.OnTouchListener gestureListener;

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	protected void onDestroy() {
		// Ads are torn down before super.onDestroy; the checker is destroyed only in paid builds,
		// the only ones that create it.
		ads.destroy();
		super.onDestroy();
		if (getString(R.string.isfree).equals("false")) mChecker.onDestroy();
	    
		// Closes the shared database and resets the shared parent id to 0, the value the next
		// MainActivity reads in onCreate as its currentparentid. A MainActivity further back in
		// the stack reopens the database in its own onResume, because that method checks isOpened.
		MyApplication appState = ((MyApplication)getApplicationContext());
		appState.getDB().close();
		appState.setParentID(0);

	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}


	// Turns horizontal flings into navigation: next or previous article while the side pane is in
	// use, or back to the parent list from a nested directory.
	class MyGestureDetector extends SimpleOnGestureListener {
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			try {
				// A fling with too much vertical travel is taken as a scroll and ignored.
				if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH) return false;

				// Finger moving right to left by more than SWIPE_MIN_DISTANCE, fast enough; the
				// opposite test below handles left to right. Slower or shorter flings match
				// neither and do nothing.
				if(e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
					//Right to left
					if (showArticleNear) setNextWord();
				}  else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
					//Left to right
					if(showArticleNear) setPrevWord();
					else {
						// Without the pane, a left-to-right swipe in a nested directory
						// (currentparentid above 0) closes this screen and returns to the list
						// below it; at the root it does nothing.
						if (currentparentid>0) finish();
					}
				} 
			} 
			catch (Exception e) {
				// Any exception while reading the events is printed and the fling is dropped.
				e.printStackTrace();
			}
			// Reports the fling as not consumed, whatever branch ran above.
			return false;
		}
		
	}	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before setContentView; the platform rejects window features requested after
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		MyApplication appState = ((MyApplication)getApplicationContext());
		// Database opened first, because the listeners and onResume query it through the
		// application state.
		appState.getDB().openDataBase();
		_context = getBaseContext();
		_this = this;

        setContentView(R.layout.main);
		
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

		mPlusOneButton = (com.google.android.gms.plus.PlusOneButton) findViewById(R.id.plus_one_button);
		// Records the vote before starting the +1 activity. Type 1 (the Play URL) stores
		// GooglePlusVoted with its time, which onResume uses for its one-day wait; type 2 stores
		// googlePlusAndroidVoted, which hides the button for good.
		mPlusOneButton.setOnPlusOneClickListener(new com.google.android.gms.plus.PlusOneButton.OnPlusOneClickListener() {

			@Override
			public void onPlusOneClick(Intent intent) {
				SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(_context);
				Editor editor = sharedPreferences.edit();
				if (CurrentGooglePlusVoteAddressType == 1){
					editor.putBoolean("GooglePlusVoted", true);
					editor.putLong("GooglePlusVotedDate", System.currentTimeMillis());
				}
				else {
					editor.putBoolean("googlePlusAndroidVoted", true);
				}
				editor.commit();
	            // Hides the soft keyboard so it does not cover the +1 activity.
	            EditText editfld = (EditText) findViewById(R.id.main_searchEdit);
	            InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
	            imm.hideSoftInputFromWindow(editfld.getWindowToken(), 0);
				// If the +1 intent cannot be started, the button is hidden rather than left
				// broken.
				try {
					startActivityForResult(intent, PLUS_ONE_REQUEST_CODE);
				} catch (Exception e) {
	                mPlusOneButton = (com.google.android.gms.plus.PlusOneButton) findViewById(R.id.plus_one_button);
	                mPlusOneButton.setVisibility(View.GONE);
				}
			
			}
		});

		// ads must exist before PayedAndFreeWorkout below, which passes layouts to it.
		ads = new AdsHelper();
        ads.create();
		
        appRater = new AppRater();
		// Captured once: a drilled-down MainActivity receives its directory id through the
		// application state, set by the row tap before startActivityForResult.
		currentparentid = appState.getParentID();

		// Copies the bundled font from assets/fonts into private storage on the first run only;
		// later runs find the file and skip the copy.
		String fileName = "code2000.ttf";
		if (!_context.getFileStreamPath(fileName).exists()) copyFile(_context, fileName);
		final FrameLayout wordfind = (FrameLayout)findViewById(R.id.main_wordlocatebar);
		wordfind.setVisibility(View.GONE);
		dir2locale = getString(R.string.direction2locale);
		dir1locale = getString(R.string.direction1locale);
		if (getString(R.string.isfree).equals("false")){
			
			String android_id = Secure.getString(getContentResolver(), Secure.ANDROID_ID);
			mLicenseCheckerCallback = new MyLicenseCheckerCallback();
			mChecker = new LicenseChecker(this,new ServerManagedPolicy(this,new AESObfuscator(SALT, getPackageName(), android_id)), BASE64_PUBLIC_KEY);	
		}
		// Runs the license check or sets up the free ads, depending on the build.
		PayedAndFreeWorkout();
			
		// Default for the side pane here is true on large and xlarge screens; the user's
		// showArticleNearList preference overrides it when set.
		Boolean showarticlenear = false;
		if (((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE) 
				|| ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE)){
			showarticlenear = true;
		}
		showArticleNear = sharedPreferences.getBoolean("showArticleNearList", showarticlenear);
			
		final ListView namesListView = (ListView)findViewById(R.id.main_listView);
		final EditText editfield = (EditText) findViewById(R.id.main_searchEdit);
		final ImageButton favbutton = (ImageButton)findViewById(R.id.main_FavButton);
		final ImageButton histbutton = (ImageButton)findViewById(R.id.main_HistButton);
		final Button clearbutton = (Button)findViewById(R.id.main_ClearButton);
		final FrameLayout searchframe = (FrameLayout)findViewById(R.id.main_searchFrame);
		final Button speechbutton = (Button)findViewById(R.id.main_SpeechButton);
		// Speech, full-screen and favourite buttons stay hidden until an article is shown in the
		// side pane.
		speechbutton.setVisibility(View.GONE);
		final Button fullscreenbutton = (Button)findViewById(R.id.main_FullScreenButton);
		fullscreenbutton.setVisibility(View.GONE);
		final Button addfavbutton = (Button)findViewById(R.id.main_AddFavButton);
		addfavbutton.setVisibility(View.GONE);
		names = new ArrayList<String>();
		dictids = new ArrayList<Integer>();
		// The adapter is given names itself, and getView also reads dictids and fontSize from the
		// activity, so the row views always reflect the current fields.
		namesAA = new MyCustomAdapter(getApplicationContext(), R.layout.row, names);

		namesListView.setAdapter(namesAA);	
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		// Search direction persisted by the options menu: 0 both, 1 and 2 one direction each.
		dictdirection = sp.getInt("dictdirection", 0);
		final JsInterface jsInterface = new JsInterface();
		
		// In reference mode the search bar appears only when the issearchable string is "true"; in
		// dictionary mode it always appears.
		String showSearchS = getString(R.string.issearchable);
		Boolean showSearch;
		if (showSearchS.equals("true")) showSearch = true;
		else showSearch = false;
		if (appState.getIsReference()){
			if (showSearch) searchframe.setVisibility(View.VISIBLE);
			else searchframe.setVisibility(View.GONE);
		}
		else searchframe.setVisibility(View.VISIBLE);
		WebView webtv = (WebView)findViewById(R.id.main_webViewHtml);
		// JavaScript is enabled so article pages can call android.findword(text), which raises the
		// locate bar.
		webtv.getSettings().setJavaScriptEnabled(true);
		webtv.addJavascriptInterface(jsInterface, "android");
		
		// Every view that gets gestureListener passes its touches through the same detector, so
		// swipes work over buttons too.
		gestureDetector = new GestureDetector(_context, new MyGestureDetector());
		gestureListener = new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				return gestureDetector.onTouchEvent(event);
			}
		};
		
		final LinearLayout mainlo = (LinearLayout)findViewById(R.id.main_motherLayout);
		// A view keeps only one click listener, so the button handlers set further down replace
		// these setOnClickListener(this) calls for the buttons; the touch listeners stay.
		mainlo.setOnClickListener(this);
		mainlo.setOnTouchListener(gestureListener);
		
		final LinearLayout mainmainlo = (LinearLayout)findViewById(R.id.main_mainLayout);
		mainmainlo.setOnClickListener(this);
		mainmainlo.setOnTouchListener(gestureListener);
		
		addfavbutton.setOnClickListener(this);
		addfavbutton.setOnTouchListener(gestureListener);
		histbutton.setOnClickListener(this);
		histbutton.setOnTouchListener(gestureListener);
		favbutton.setOnClickListener(this);
		favbutton.setOnTouchListener(gestureListener);
		speechbutton.setOnClickListener(this);
		speechbutton.setOnTouchListener(gestureListener);
		fullscreenbutton.setOnClickListener(this);
		fullscreenbutton.setOnTouchListener(gestureListener);
		
        // Speaks the current word. It needs a network connection, picks the voice for the
        // article's direction and rebuilds the engine on every tap. A busy engine or a lost
        // network shows a toast instead of speaking.
        speechbutton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	boolean isinetconnected = checkInternetConnection(getBaseContext());
            	
            	if (isinetconnected) {
            		
                	MyApplication appState = ((MyApplication)getApplicationContext());
            		String voiceType = appState.getVoiceType(direction);
            		
            		prepareTTSEngine(voiceType);
            		
            		if (synthesis != null){
                		try{
                			synthesis.speak(word);
                		}catch(BusyException e){
                			e.printStackTrace();
                			Toast.makeText(_context, getString(R.string.err_sdkbusy), Toast.LENGTH_LONG).show();
                		}catch(NoNetworkException e){
                			Toast.makeText(_context, getString(R.string.no_internet_connection), Toast.LENGTH_LONG).show();
                		}
            		}else Toast.makeText(_context, getString(R.string.ttsnotinit), Toast.LENGTH_LONG).show();
            	}
            	else Toast.makeText(_context, getString(R.string.no_internet_connection), Toast.LENGTH_LONG).show();
            }
        });
        
        // Opens the article on show in WordActivity. The selected row and the id list are stored
        // in the application state for that screen to use.
        fullscreenbutton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	
            	Bundle b = new Bundle();
            	MyApplication appState = ((MyApplication)getApplicationContext());
            	b.putString("descrhtml", descrhtml);
            	b.putString("word", word);
            	b.putString("caseword", caseword);
            	b.putInt("direction", direction);
            	b.putInt("dictid", dict_id);
            	b.putBoolean("camefromwidget", false);
            	appState.setListPosition(prevposition);
            	appState.setDictIDs(dictids);
                Intent myIntent = new Intent(getBaseContext(), WordActivity.class);
                myIntent.putExtras(b);
                startActivityForResult(myIntent, 0);
            }
        });

        // Toggles the article on show in favourites and swaps the star icon to match; dict_id 0
        // means nothing has been shown yet, and the tap is ignored.
        addfavbutton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	
               	if (!dict_id.equals(0)){
               		
               		MyApplication appState = ((MyApplication)getApplicationContext());
               		Boolean isinfav = appState.getDB().IsInFavorites(dict_id);
               		if (isinfav.equals(true)){
               			appState.getDB().RemoveWordFromFavorite(dict_id);
               			Toast.makeText(getApplicationContext(), getText(R.string.removedfromfav), Toast.LENGTH_SHORT).show();
               			addfavbutton.setBackgroundResource(R.drawable.favoritesgrey);
               		}
               		else {
               			appState.getDB().SetFavoriteItemByQuery(word , caseword, direction, dict_id, appState.getIsReference());
			   			Toast.makeText(getApplicationContext(), getText(R.string.addedtofav), Toast.LENGTH_SHORT).show();
			   			addfavbutton.setBackgroundResource(R.drawable.favorites);
               		}
               	}

            }
        });
        
        final Button wordlocatebutton = (Button)findViewById(R.id.main_LocateButton);
		// Every edit hides the locate bar and re-queries the list; setListFromDB trims the text
		// itself.
		editfield.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            public void afterTextChanged(Editable s) {
        		FrameLayout fl = (FrameLayout) findViewById(R.id.main_wordlocatebar);
        		fl.setVisibility(View.GONE);
    			setListFromDB(s);
            }
        });
        
        // Looks up the word sent from the article page. On a hit it shows that article in the pane
        // and logs it to history. On a miss it copies the stored word into the search field, which
        // fires the text watcher and lists the matches.
        wordlocatebutton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
        		MyApplication appState = ((MyApplication)getApplicationContext());
        		Word wordfound = appState.setWordToLocate(wordtolocate);
				ListView namesListView = (ListView)findViewById(R.id.main_listView);
				// The bounds check guards against a prevposition left over from an older, longer
				// list.
				if (prevposition>=0 && prevposition < namesListView.getCount())namesListView.setItemChecked(prevposition, false);
				
        		if (wordfound != null){
                	descrhtml = wordfound.getDescr();

                	readyhtml = appState.prepareArticle(descrhtml, true);
                	word = wordfound.getWord();
                	caseword = wordfound.getCaseWord();
                   	direction = wordfound.getDir();
                   	dict_id = wordfound.getID();

            		WebView webtv = (WebView)findViewById(R.id.main_webViewHtml);
            		TextView wordtv = (TextView)findViewById(R.id.main_wordtextView);

            		webtv.loadDataWithBaseURL(null,readyhtml,"text/html","utf-8","about:blank");
            		webtv.setBackgroundColor(Color.TRANSPARENT);
            		
            		// Headers longer than 200 characters are cut to 200 and end with "...".
            		if (caseword.length()>200){
            			String cutted_caseword = caseword.substring(0, 200).concat("...");
            			wordtv.setText(cutted_caseword);
            		}
            		else wordtv.setText(caseword);

                	SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(_context);
                	Float fontSize = Float.valueOf(sharedPreferences.getString("fontsize", "20"));
                	Float headerFontSize;
                	// Header size shrinks with length: 50 × fontSize / length, capped at fontSize
                	// + 2 and never below 10. With fontSize 20: a 3-letter word gives 333, capped
                	// to 22; 100 letters give 10; 200 letters give 5, raised to 10. An empty word
                	// uses fontSize.
                	if (caseword.length() > 0) headerFontSize = 1.0f / Float.valueOf(caseword.length()) * 50f * fontSize;
                	else headerFontSize = fontSize;
                	if (headerFontSize > fontSize + 2) headerFontSize = fontSize + 2;
                	if (headerFontSize < 10) headerFontSize = 10.0f;
            		wordtv.setTextSize(headerFontSize);
            		
            		if (!dict_id.equals(0)){

                   		Boolean isinfav = appState.getDB().IsInFavorites(dict_id);
                   		if (isinfav.equals(true))
                   			addfavbutton.setBackgroundResource(R.drawable.favorites);
                   		else
                   			addfavbutton.setBackgroundResource(R.drawable.favoritesgrey);

                   	}
            		
            		// Each article shown through locate, a tap or a swipe is written to history
            		// with the same five fields.
            		appState.getDB().SetHistoryItemByQuery(word, caseword, direction, dict_id, appState.getIsReference());
            		FrameLayout wordfind = (FrameLayout)findViewById(R.id.main_wordlocatebar);
            		wordfind.setVisibility(View.GONE);
            		
                	// The speech button is shown only when the article's direction has a voice
                	// other than "none".
                	String voiceType = appState.getVoiceType(direction);
                	if (voiceType.equals("none")) speechbutton.setVisibility(View.GONE);
                	else speechbutton.setVisibility(View.VISIBLE);
        		}
        		else {
        			EditText editfield = (EditText) findViewById(R.id.main_searchEdit);
            		FrameLayout wordfind = (FrameLayout)findViewById(R.id.main_wordlocatebar);
            		wordfind.setVisibility(View.GONE);
        			String wordtolocate = appState.getWordToLocate();
					if (!wordtolocate.equals("")) editfield.setText(wordtolocate);
        		}
            }
        });

		// Row tap. The position is remembered for highlighting and swipe navigation, and the id is
		// looked up in the parallel dictids list.
		namesListView.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						
				prevposition = position;
				Bundle b = new Bundle();
				dict_id = dictids.get(position);
            	MyApplication appState = ((MyApplication)getApplicationContext());
            	FrameLayout wordfind = (FrameLayout)findViewById(R.id.main_wordlocatebar);
            	wordfind.setVisibility(View.GONE);
				// Directory rows: the offset is removed (100000042 gives parent 42), stored as the
				// shared parent id and opened in a new MainActivity, which lists that directory.
				if (dict_id>100000000){			
					appState.setParentID(dict_id-100000000);
					Intent myIntent = new Intent(getBaseContext(), MainActivity.class);
					startActivityForResult(myIntent, 0);
				}else{
					Cursor cur;
					// Reference builds read from reference tables, dictionaries from the word
					// table; both cursors give word, caseword, direction and the description
					// column.
					if (appState.getIsReference()) cur = appState.getDB().fetchReferenceDescrsByQuery(dict_id);
					else cur = appState.getDB().fetchDescrsByQuery(dict_id);
					if (cur.moveToFirst()) {
						int wordColumn = cur.getColumnIndex("word");
						int casewordColumn = cur.getColumnIndex("caseword");
						int directionColumn = cur.getColumnIndex("direction");
		            	// Encrypted databases keep the article in a descrblob column that
		            	// Decrypter turns back into HTML; plain ones use descr.
		            	if (appState.getDB().isEncrypted){
				            int descrColumn = cur.getColumnIndex("descrblob");
				            byte[] descrencrypted = cur.getBlob(descrColumn);
				            Decrypter decrypter = new Decrypter();
				            descrhtml = decrypter.decrypt(descrencrypted);
		            		}
		            	else {
		            		int descrColumn = cur.getColumnIndex("descr");
		            		descrhtml = cur.getString(descrColumn);
		            		}
		            	word = cur.getString(wordColumn);
		            	caseword = cur.getString(casewordColumn);
		            	direction = cur.getInt(directionColumn);
		            	// In reference mode the article's parent directory becomes the shared
		            	// parent id and is used just below to build the path header.
		            	if (appState.getIsReference()){
		            		int parentidColumn = cur.getColumnIndex("parentid");
		            		parent_id = cur.getInt(parentidColumn);
		            		appState.setParentID(parent_id);
		            	}
					}
					cur.close();
					
            		appState.getDB().SetHistoryItemByQuery(word, caseword, direction, dict_id, appState.getIsReference());

					// Re-read on every tap, so a changed preference applies without restarting.
					// Here only xlarge screens default to the side pane.
					SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
					Boolean showarticlenear = false;
					if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE){
						showarticlenear = true;
					}
					showArticleNear = sharedPreferences.getBoolean("showArticleNearList", showarticlenear);
					// Reference header: the directory path, then "  |  ", then the article name.
					// When both are empty, shortname is shown. It is cut at 200 characters and
					// sized with the same formula as the word header.
					if (appState.getIsReference()){
						String path = appState.getDB().getPathString(parent_id);
						
						if (!path.equals("")) path=path.concat("  |  ");

						path = path.concat(caseword);

						TextView topTextView = (TextView)findViewById(R.id.main_topTextView);
						if (path.equals("")) path = getString(R.string.shortname);
                		if (path.length()>200){
                			String cutted_path = path.substring(0, 200).concat("...");
                			topTextView.setText(cutted_path);
                		}
                		else topTextView.setText(path);

                		Float fontSize = Float.valueOf(sharedPreferences.getString("fontsize", "20"));
                    	Float headerFontSize;
                    	if (path.length() > 0) headerFontSize = 1.0f / Float.valueOf(path.length()) * 50f * fontSize;
                    	else headerFontSize = fontSize;
                    	if (headerFontSize > fontSize + 2) headerFontSize = fontSize + 2;
                    	if (headerFontSize < 10) headerFontSize = 10.0f;
                		
						topTextView.setTextSize(headerFontSize);
					}
					
			    	ListView namesListView = (ListView)findViewById(R.id.main_listView);
			    	
			    	// Marks the row checked; MyCustomAdapter reads getCheckedItemPosition to paint
			    	// the selection.
			    	namesListView.setItemChecked(position, true);

					// Side-pane mode draws the article here and shows its buttons; otherwise the
					// else branch sends it to WordActivity.
					if (showArticleNear){
						readyhtml = appState.prepareArticle(descrhtml, true);
			    		WebView webtv = (WebView)findViewById(R.id.main_webViewHtml);
			    		TextView wordtv = (TextView)findViewById(R.id.main_wordtextView);
						
						Animation slideRight = AnimationUtils.loadAnimation(_context,R.anim.slide_right_in);
						LinearLayout right_linearlayout = (LinearLayout)findViewById(R.id.main_rightLinearLayout);
						// Any visibility other than VISIBLE means the pane is hidden, so the
						// slide-in plays only when the pane first appears, not on every
						// selection.
						if (right_linearlayout.getVisibility() != View.VISIBLE) right_linearlayout.startAnimation(slideRight);
						right_linearlayout.setVisibility(View.VISIBLE);
						
	            		if (caseword.length()>200){
	            			String cutted_caseword = caseword.substring(0, 200).concat("...");
	            			wordtv.setText(cutted_caseword);
	            		}
	            		else wordtv.setText(caseword);

	                	Float fontSize = Float.valueOf(sharedPreferences.getString("fontsize", "20"));
	                	Float headerFontSize;
	                	if (caseword.length() > 0) headerFontSize = 1.0f / Float.valueOf(caseword.length()) * 50f * fontSize;
	                	else headerFontSize = fontSize;
	                	if (headerFontSize > fontSize + 2) headerFontSize = fontSize + 2;
	                	if (headerFontSize < 10) headerFontSize = 10.0f;
	            		wordtv.setTextSize(headerFontSize);

	            		webtv.loadDataWithBaseURL(null,readyhtml,"text/html","utf-8","about:blank");
	            		webtv.setBackgroundColor(Color.TRANSPARENT);
	            		
						Button addfavbutton = (Button)findViewById(R.id.main_AddFavButton);
						addfavbutton.setVisibility(View.VISIBLE);
						Button fullscreenbutton = (Button)findViewById(R.id.main_FullScreenButton);
						fullscreenbutton.setVisibility(View.VISIBLE);

	                   	Boolean isinfav = appState.getDB().IsInFavorites(dict_id);
	                   	if (isinfav.equals(true))
	                   		addfavbutton.setBackgroundResource(R.drawable.favorites);
	                   	else
	                   		addfavbutton.setBackgroundResource(R.drawable.favoritesgrey);

	                	String voiceType = appState.getVoiceType(direction);
	                	if (voiceType.equals("none")) speechbutton.setVisibility(View.GONE);
	                	else speechbutton.setVisibility(View.VISIBLE);

	    				// Each article shown in the pane counts as a use for the rating prompt, in
	    				// free builds only.
	    				if (getString(R.string.isfree).equals("true")) appRater.app_launched(_this);
						}
					
					else {
						
						// Same bundle keys as the full-screen button, so WordActivity gets the
						// article the same way from both places.
						b.putString("descrhtml", descrhtml);
		            	b.putString("word", word);
		            	b.putString("caseword", caseword);
		            	b.putInt("direction", direction);
		            	b.putInt("dictid", dict_id);
		            	
		            	b.putBoolean("camefromwidget", false);
		            	appState.setListPosition(position);
		            	appState.setDictIDs(dictids);
						Intent myIntent = new Intent(getBaseContext(), WordActivity.class);
						myIntent.putExtras(b);
						startActivityForResult(myIntent, 0);
					}
				}
			}
		});
		
        // Clears the search text. The text watcher then re-queries too; in dictionary mode empty
        // text leaves the list alone, so it is emptied here. Reference mode shows the current
        // directory again.
        clearbutton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	editfield.setText("");
            	MyApplication appState = ((MyApplication)getApplicationContext());
            	if (appState.getIsReference()) setReferenceList(currentparentid);
            	else {
                	names.clear();
                	dictids.clear();
                	namesAA.notifyDataSetChanged();
            	}
            	EditText ed = (EditText) findViewById(R.id.main_searchEdit);
            	if (!appState.getIsReference()) ed.requestFocus();
            	
            }
        });
        
        // Hides the keyboard as soon as the list is touched and returns false, so scrolling and
        // row taps still work.
        namesListView.setOnTouchListener(new View.OnTouchListener(){
    		public boolean onTouch(View v, MotionEvent event) {
	            InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
	            imm.hideSoftInputFromWindow(editfield.getWindowToken(), 0);
	            return false;
    		}
    	});
        
        histbutton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent myIntent = new Intent(getBaseContext(), HistoryActivity.class);
                startActivityForResult(myIntent, 0);
            }
        });
        
        // Banner and menu item both open the store page of the full version; when no app can
        // handle the market link, the tap does nothing.
        LinearLayout adText = (LinearLayout)findViewById(R.id.main_bannerOfferFull);
        adText.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
				Intent browserIntent = new Intent(
						Intent.ACTION_VIEW,
						Uri.parse("market://details?id=" + getString(R.string.linktofull)));
				// ActivityNotFoundException is swallowed, so the tap simply has no effect on
				// devices without a store app.
				try { startActivity(browserIntent); } catch (ActivityNotFoundException e) { }
            }
        });
        
        favbutton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent myIntent = new Intent(getBaseContext(), FavoritesActivity.class);
                startActivityForResult(myIntent, 0);
            }
        });
	}

	// Direction items save the choice to preferences and the dictdirection field, then re-query
	// with the current search text so the list matches at once.
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		Editor editor = sp.edit();
        EditText editfield = (EditText) findViewById(R.id.main_searchEdit);
		switch (item.getItemId()) {

			case R.id.main_submenu_leftdirection:
				Toast.makeText(getApplicationContext(), getText(R.string.direction1), Toast.LENGTH_SHORT).show();
				editor.putInt("dictdirection", 1);
				dictdirection = 1;
				editor.commit();
				setListFromDB(editfield.getText());
				break;
			case R.id.main_submenu_rightdirection:
				Toast.makeText(getApplicationContext(), getText(R.string.direction2), Toast.LENGTH_SHORT).show();
				editor.putInt("dictdirection", 2);
				dictdirection = 2;
				editor.commit();
				setListFromDB(editfield.getText());
				break;
			case R.id.main_submenu_bothdirections:
				Toast.makeText(getApplicationContext(), getText(R.string.bothdirections), Toast.LENGTH_SHORT).show();
				editor.putInt("dictdirection", 0);
				dictdirection = 0;
				editor.commit();
				setListFromDB(editfield.getText());
				break;
			case R.id.main_submenu_settings:
				Intent settingsIntent = new Intent(getBaseContext(), Preferences.class);
				startActivityForResult(settingsIntent, 0);
				break;
			case R.id.main_submenu_viewinfo:
				Intent infoIntent = new Intent(getBaseContext(), InfoActivity.class);
				startActivityForResult(infoIntent, 0);
				break;
			case R.id.main_submenu_fav:
				Intent favoritesIntent = new Intent(getBaseContext(), FavoritesActivity.class);
				startActivityForResult(favoritesIntent, 0);
				break;
			case R.id.main_submenu_hist:
				Intent historyIntent = new Intent(getBaseContext(), HistoryActivity.class);
				startActivityForResult(historyIntent, 0);
				break;
			case R.id.main_submenu_updatedb:
				showUpdateDialog();
				break;
			case R.id.main_submenu_removeads:
				Intent browserIntent = new Intent(
						Intent.ACTION_VIEW,
						Uri.parse("market://details?id=" + getString(R.string.linktofull)));
				try { startActivity(browserIntent); } catch (ActivityNotFoundException e) { }
				break;
			default:
				return super.onOptionsItemSelected(item);
		}
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
	    // Items are picked by position, so this depends on the order in context_menu_main: 0 to 2
	    // are directions, 7 the database update and 8 remove ads.
	    MenuItem dir1 = menu.getItem(0);
	    MenuItem dir2 = menu.getItem(1);
	    MenuItem bothdir = menu.getItem(2);
	    MenuItem upd = menu.getItem(7);
	    MenuItem removeads = menu.getItem(8);
		// Direction items appear only in dictionary builds that enable showdirections; the
		// coloured icon marks the saved direction and the other two are grey.
		if (getString(R.string.showdirections).equals("true") && getString(R.string.isreference).equals("false")){
		    Integer direction = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getInt("dictdirection", 0);
		    if (direction.equals(1)){
			    dir1.setIcon(R.drawable.leftarrow);
			    dir2.setIcon(R.drawable.rightarrowgrey);
			    bothdir.setIcon(R.drawable.botharrowgrey);
		    }
		    else if (direction.equals(2)){
			    dir1.setIcon(R.drawable.leftarrowgrey);
			    dir2.setIcon(R.drawable.rightarrow);
			    bothdir.setIcon(R.drawable.botharrowgrey);
		    }
		    else {
			    dir1.setIcon(R.drawable.leftarrowgrey);
			    dir2.setIcon(R.drawable.rightarrowgrey);
			    bothdir.setIcon(R.drawable.botharrow);
		    }
			dir1.setVisible(true);
			dir2.setVisible(true);
			bothdir.setVisible(true);
		}
		else {
			dir1.setVisible(false);
			dir2.setVisible(false);
			bothdir.setVisible(false);
		}
		
		MyApplication appState = ((MyApplication)getApplicationContext());
		// The update item is shown only while the application state reports that a database update
		// is needed.
		if (appState.getDBUpdateRequired()) upd.setVisible(true);
		else upd.setVisible(false);
		
		// Remove-ads is hidden in paid builds.
		if (getString(R.string.isfree).equals("false")) removeads.setVisible(false);
		else removeads.setVisible(true);
	    
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.layout.context_menu_main, menu);
		return true;
	}

	// Rebuilds the whole screen from preferences and the current-article fields, so changes made
	// in Preferences or other screens take effect on return.
	public void onResume() {
		super.onResume();
		
    	SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
    	Boolean googlePlusVoted = sharedPreferences.getBoolean("GooglePlusVoted", false);
    	Boolean googlePlusAndroidVoted = sharedPreferences.getBoolean("googlePlusAndroidVoted", false);
    	String url;
    	// After a first vote on the Play URL, the button targets the market.android.com URL and
    	// switches to type 2, so the next vote is stored as googlePlusAndroidVoted.
    	if (googlePlusVoted) {
    			url = "https://market.android.com/details?id=".concat(getApplicationContext().getPackageName());
    			CurrentGooglePlusVoteAddressType = 2;
    	}
    	else {
    		url = "https://play.google.com/store/apps/details?id=".concat(getApplicationContext().getPackageName());
    		CurrentGooglePlusVoteAddressType = 1;
    	}
    	mPlusOneButton.initialize(url, PLUS_ONE_REQUEST_CODE);
    	
    	MyApplication appState = ((MyApplication)getApplicationContext());
    	boolean isinetconnected = checkInternetConnection(appState);
    	
		// The +1 button shows only in free builds with a network. With no vote yet it shows; after
		// the first vote it stays hidden for one day (86,400,000 ms), then shows until the second
		// vote is stored. Example: voted at T, hidden at T+23h, shown at T+25h.
		if (isinetconnected && getString(R.string.isfree).equals("true")){
	    	if (googlePlusVoted){
	    		Long votedDate = sharedPreferences.getLong("GooglePlusVotedDate", 0);
	    		Long currTime = System.currentTimeMillis();
	    		// 24 * 3600 * 1000 milliseconds - one day
	    		if (currTime - votedDate > 24 * 3600 * 1000){
	    			if (googlePlusAndroidVoted == false) mPlusOneButton.setVisibility(View.VISIBLE);
	    			else mPlusOneButton.setVisibility(View.GONE);
	    		}
	    		else mPlusOneButton.setVisibility(View.GONE);
	    	}
	    	else {
		    	mPlusOneButton.setVisibility(View.VISIBLE);
	    	}
		}

		else {
			mPlusOneButton.setVisibility(View.GONE);
		}
		
		// onPause closed the database, so it is reopened here before any query below.
		DataBaseHelper db = appState.getDB(); 
		if (!db.isOpened()) db.openDataBase();	
		
		FrameLayout wordfind = (FrameLayout)findViewById(R.id.main_wordlocatebar);
		wordfind.setVisibility(View.GONE);
		
    	EditText editfield = (EditText) findViewById(R.id.main_searchEdit);
    	ListView namesListView = (ListView)findViewById(R.id.main_listView);
    	// Clears the old row highlight; the bounds check covers a list that has since shrunk.
    	if (prevposition>=0 && prevposition < namesListView.getCount()) {
        	namesListView.setItemChecked(prevposition, false);
    	}
    	
		// A word to locate held in the application state is copied into the search field, which
		// fires the text watcher and lists the matches. Otherwise, in reference mode,
		// setListFromDB refreshes the list, and blank text falls back to the current directory.
		String wordtolocate = appState.getWordToLocate();
		
		if (!wordtolocate.equals("")) editfield.setText(wordtolocate);
		else if (appState.getIsReference() && !editfield.getText().equals("")) setListFromDB(editfield.getText());
    	
    	String theme = sharedPreferences.getString("listTheme", "2");
    	String fsize = sharedPreferences.getString("fontsize", "20");
    	fontSize = Float.valueOf(fsize);
    	Boolean showButtons = sharedPreferences.getBoolean("showButtons", true);
		
		Boolean fullScreen = sharedPreferences.getBoolean("showFullScreen", false);
      	LinearLayout toplayout = (LinearLayout)findViewById(R.id.main_topLinearLayout);
      	LinearLayout searchlayout = (LinearLayout)findViewById(R.id.main_searchLayout);
		TextView topTextView = (TextView)findViewById(R.id.main_topTextView);
    	LinearLayout buttonlinearlayout = (LinearLayout)findViewById(R.id.main_buttonLinearLayout);
    	ImageButton bt2 = (ImageButton)findViewById(R.id.main_HistButton);
    	ImageButton bt1 = (ImageButton)findViewById(R.id.main_FavButton);
		Boolean showarticlenear = false;
		if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE){
			showarticlenear = true;
		}
		// Re-read from preferences with the xlarge-only default; the pane is hidden below on every
		// resume.
		showArticleNear = sharedPreferences.getBoolean("showArticleNearList", showarticlenear);
		final LinearLayout right_linearlayout = (LinearLayout)findViewById(R.id.main_rightLinearLayout);
		// Hidden on each resume, so the next row tap finds it not VISIBLE and plays the slide-in
		// animation again.
		right_linearlayout.setVisibility(View.GONE);
		
		if (appState.getIsReference()){
			// Reference mode shows the search bar only at the top levels (parent id 0 or 1);
			// deeper directories hide it.
			if (currentparentid.equals(0) || currentparentid.equals(1)) searchlayout.setVisibility(View.VISIBLE);
			else searchlayout.setVisibility(View.GONE);
		}

		if (showButtons){
			buttonlinearlayout.setVisibility(View.VISIBLE);
		}
		else buttonlinearlayout.setVisibility(View.GONE);
    	WebView webtv = (WebView)findViewById(R.id.main_webViewHtml);
    	// Zoom is supported only for reference articles; the webviewZoom preference toggles pinch
    	// zoom. setDisplayZoomControls exists from Honeycomb, hence the version check, and the
    	// on-screen controls stay off either way.
    	if (appState.getIsReference()){
    		Boolean webviewZoom = sharedPreferences.getBoolean("webviewZoom", true);
    		webtv.getSettings().setSupportZoom(true);
    		if (webviewZoom){
    			webtv.getSettings().setBuiltInZoomControls(true);
    			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) webtv.getSettings().setDisplayZoomControls(false);
    		}
    		else {
    			webtv.getSettings().setBuiltInZoomControls(false);
    			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) webtv.getSettings().setDisplayZoomControls(false);
    		}
    	}
		// Full screen hides the status bar. Reference builds keep the top bar for the directory
		// path, dictionary builds hide it; without full screen the top bar always shows and the
		// flag is cleared.
		if (fullScreen){
			if (appState.getIsReference()){
	    		toplayout.setVisibility(View.VISIBLE);
				String path = appState.getDB().getPathString(currentparentid);
				if (path.equals("")) path = getString(R.string.shortname);
        		if (path.length()>200){
        			String cutted_path = path.substring(0, 200).concat("...");
        			topTextView.setText(cutted_path);
        		}
        		else topTextView.setText(path);

        		Float fontSize = Float.valueOf(sharedPreferences.getString("fontsize", "20"));

            	Float headerFontSize;
            	if (path.length() > 0) headerFontSize = 1.0f / Float.valueOf(path.length()) * 50f * fontSize;
            	else headerFontSize = fontSize;
            	if (headerFontSize > fontSize + 2) headerFontSize = fontSize + 2;
            	if (headerFontSize < 10) headerFontSize = 10.0f;
        		
				topTextView.setTextSize(headerFontSize);
				
	    		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			}
			else {
	    		toplayout.setVisibility(View.GONE);
	    		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			}

		}else{
    		toplayout.setVisibility(View.VISIBLE);
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			if (appState.getIsReference()){
				String path = appState.getDB().getPathString(currentparentid);
				if (path.equals("")) path = getString(R.string.shortname);
        		if (path.length()>200){
        			String cutted_path = path.substring(0, 200).concat("...");
        			topTextView.setText(cutted_path);
        		}
        		else topTextView.setText(path);

        		Float fontSize = Float.valueOf(sharedPreferences.getString("fontsize", "20"));

            	Float headerFontSize;
            	if (path.length() > 0) headerFontSize = 1.0f / Float.valueOf(path.length()) * 50f * fontSize;
            	else headerFontSize = fontSize;
            	if (headerFontSize > fontSize + 2) headerFontSize = fontSize + 2;
            	if (headerFontSize < 10) headerFontSize = 10.0f;
        		
				
				topTextView.setTextSize(headerFontSize);
			}
		}
		
		editfield.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		editfield.setHint(R.string.typewordhere);
    	themeid = Integer.valueOf(theme);
      	TextView wordtextview = (TextView)findViewById(R.id.main_wordtextView);

    	// Redraws the header from the current-article fields, which are empty before any article
    	// is chosen.
    	if (caseword.length()>200){
    		String cutted_caseword = caseword.substring(0, 200).concat("...");
    		wordtextview.setText(cutted_caseword);
    	}
    	else wordtextview.setText(caseword);

    	Float fontSize = Float.valueOf(sharedPreferences.getString("fontsize", "20"));
    	Float headerFontSize;
    	if (caseword.length() > 0) headerFontSize = 1.0f / Float.valueOf(caseword.length()) * 50f * fontSize;
    	else headerFontSize = fontSize;
    	if (headerFontSize > fontSize + 2) headerFontSize = fontSize + 2;
    	if (headerFontSize < 10) headerFontSize = 10.0f;
		
    	wordtextview.setTextSize(headerFontSize);
    	
    	// The article is rebuilt and reloaded from descrhtml on every resume, so a style change
    	// made in preferences shows up at once.
    	readyhtml = appState.prepareArticle(descrhtml, true);
    	webtv.loadDataWithBaseURL(null,readyhtml,"text/html","utf-8","about:blank");
    	webtv.setBackgroundColor(Color.TRANSPARENT);
    	
		editfield.setBackgroundResource(R.drawable.editbox_bg);
		
		// Background, bar and text colours come from the application state; the two list buttons
		// are tinted by multiplying their background with the theme's button colour.
		getWindow().setBackgroundDrawableResource(appState.getBackground());
		toplayout.setBackgroundResource(appState.getTopBackground());
		searchlayout.setBackgroundResource(appState.getTopBackground2());
    	wordtextview.setTextColor(getResources().getColor(appState.getTextColor()));
    	bt2.getBackground().setColorFilter(getResources().getColor(appState.getButtonColor()), PorterDuff.Mode.MULTIPLY);
    	bt1.getBackground().setColorFilter(getResources().getColor(appState.getButtonColor()), PorterDuff.Mode.MULTIPLY);

    	// to lose focus from edittext
        if (appState.getIsReference()){
        	namesListView.requestFocus();
            InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(editfield.getWindowToken(), 0);
        }
		
        // Set before the update check, because the task only shows its dialog while this flag is
        // true.
        activityIsVisible = true;
        checkDBUpdateFunction(sharedPreferences);
		
		if (getString(R.string.isfree).equals("true")) appRater.app_launched(_this);
		
		final TextView searchtextview = (TextView)findViewById(R.id.main_wordSrch);
		
		// The embedded font defaults to on; when turned off, the views keep whatever typeface they
		// already had.
		useEmbeddedFontGlobal = sharedPreferences.getBoolean("useEmbeddedFont", true);
    	if (useEmbeddedFontGlobal){
    		embeddedFont = appState.getTypeFace();
    		editfield.setTypeface(embeddedFont);
    		searchtextview.setTypeface(embeddedFont);
    		wordtextview.setTypeface(embeddedFont);
    	}
	}

	@Override
	public void onPause() {
		// Cleared before anything else, so an update task finishing from now on will not open its
		// dialog.
		activityIsVisible = false;
		super.onPause();
		MyApplication appState = ((MyApplication)getApplicationContext());
		// Every pause closes the shared database; onResume reopens it.
		appState.getDB().close();
	}

	// True only when an active network exists and reports both available and connected; a missing
	// network gives false. Static, so any context can call it.
	public static boolean checkInternetConnection(Context context) {
		
        ConnectivityManager conMgr = (ConnectivityManager) context.getSystemService(CONNECTIVITY_SERVICE);
        if (conMgr.getActiveNetworkInfo() != null
                && conMgr.getActiveNetworkInfo().isAvailable()
                && conMgr.getActiveNetworkInfo().isConnected()) {
            return true;
        } else {
            return false;
        }
    }

	// False when there is no active network; otherwise the network's own roaming flag.
	public static boolean isRoaming(Context context) {
		
        ConnectivityManager conMgr = (ConnectivityManager) context.getSystemService(CONNECTIVITY_SERVICE);
        if (conMgr.getActiveNetworkInfo() != null
                && conMgr.getActiveNetworkInfo().isRoaming()) {
            return true;
        } else {
            return false;
        }
    }
	// True only for an available, connected network that is not roaming.
	public static boolean isConnAvailAndNotRoaming(Context context) {
		
        ConnectivityManager conMgr = (ConnectivityManager) context.getSystemService(CONNECTIVITY_SERVICE);
        if (conMgr.getActiveNetworkInfo() != null
                && conMgr.getActiveNetworkInfo().isAvailable()
                && conMgr.getActiveNetworkInfo().isConnected()) {
        	if (!conMgr.getActiveNetworkInfo().isRoaming()) return true;
        	else return false;
        } else {
            return false;
        }
    }

	// Rebuilds the list from the search text after trimming it. Reference mode lists matching
	// directories first, then matching articles, and falls back to the current directory when the
	// text is blank. Dictionary mode queries words filtered by dictdirection; blank text, or a
	// null cursor, leaves the list as it was.
	public void setListFromDB(Editable s){
        String trimmedStr = s.toString().trim();
    	MyApplication appState = ((MyApplication)getApplicationContext());
    	if (appState.getIsReference()){
    		Cursor cur;
    		if (trimmedStr.length() >= 1){
    			// The extended flag chooses the search-style queries over the name-based ones, for
    			// directories and for articles alike.
    			if (appState.getHasExtendedRefSearch()) cur = appState.getDB().fetchReferenceStructBySrchQuery(trimmedStr);
    			else cur = appState.getDB().fetchReferenceStructureByName(trimmedStr);
        		// Cleared once before both queries, so directories and articles are appended into
        		// a single list.
        		names.clear();
            	dictids.clear();
            	if (cur!=null){
	            	if (cur.moveToFirst()) {
	            		int casewordColumn = cur.getColumnIndex("casename");
	            		int idColumn = cur.getColumnIndex("_id");
	    	        	do {
	    	        		String word = cur.getString(casewordColumn);
	    	            	Integer dict_id = cur.getInt(idColumn);
	    	            	// Offset marks the entry as a directory for onItemClick, the adapter's
	    	            	// icon and the swipe code.
	    	            	dict_id = dict_id+100000000;
	    	            	names.add(word);
	    	            	dictids.add(dict_id);
	    	        	} while (cur.moveToNext());
	            	}
	            	cur.close();
            	}
	            	if (appState.getHasExtendedRefSearch()) cur = appState.getDB().fetchReferenceArticlesBySrchQuery(trimmedStr);
	            	else cur = appState.getDB().fetchReferenceArticlesByName(trimmedStr);
	            	if (cur!=null){
		            	if (cur.moveToFirst()) {
		            		int casewordColumn = cur.getColumnIndex("caseword");
		            		int idColumn = cur.getColumnIndex("_id");
		    	        	do {
		    	        		String word = cur.getString(casewordColumn);
		    	            	Integer dict_id = cur.getInt(idColumn);
		    	            	names.add(word);
		    	            	dictids.add(dict_id);
		    	        	} while (cur.moveToNext());
		            	}
		            	cur.close();
	            	}
	            	// One notify after both queries, so the list redraws once with directories and
	            	// articles together.
	            	namesAA.notifyDataSetChanged();
    		}
    		else setReferenceList(currentparentid);
    	} else {
	        if (trimmedStr.length() >= 1){
	        	
	        	Cursor cur = appState.getDB().fetchWordsByQuery(trimmedStr, dictdirection);
	        	if(cur!=null){
		        	names.clear();
		        	dictids.clear();
		        	
		        	if (cur.moveToFirst()) {
		        		int casewordColumn = cur.getColumnIndex("caseword");
		        		int idColumn = cur.getColumnIndex("_id");
		                do {
		                	String word = cur.getString(casewordColumn);
		                	Integer dict_id = cur.getInt(idColumn);
		                	names.add(word);
		                	dictids.add(dict_id);
		                } while (cur.moveToNext());
		        	}
		        	// The adapter is notified only after a non-null cursor has refilled both
		        	// lists.
		        	namesAA.notifyDataSetChanged();
		        	cur.close();
	        	}
	        }
    	}
	}

	// Lists one reference directory: its child directories (ids offset by 100000000) first, then
	// its articles. Both parallel lists are cleared first, so the result holds only this
	// directory.
	public void setReferenceList(Integer parent_id){
		MyApplication appState = ((MyApplication)getApplicationContext());
		Cursor cur = appState.getDB().fetchReferenceStructQuery(parent_id);
		names.clear();
		dictids.clear();
    	if (cur!=null){
        	if (cur.moveToFirst()) {
        		int casenameColumn = cur.getColumnIndex("casename");
        		int idColumn = cur.getColumnIndex("_id");
                do {
                	String name = cur.getString(casenameColumn);
                	Integer id = cur.getInt(idColumn);
                	names.add(name);
                	// directory ids are offset by 100000000 to tell them apart from articles
                	dictids.add(id+100000000);
                } while (cur.moveToNext());
        	}
        	cur.close();
    	}
    	
    	cur = appState.getDB().fetchReferenceArticlesQuery(parent_id);
    	if (cur!=null){
        	if (cur.moveToFirst()) {
        		int casewordColumn = cur.getColumnIndex("caseword");
        		int idColumn = cur.getColumnIndex("_id");
                do {
                	String name = cur.getString(casewordColumn);
                	Integer id = cur.getInt(idColumn);
                	names.add(name);
                	dictids.add(id);
                } while (cur.moveToNext());
        	}
        	cur.close();
    	}
    	namesAA.notifyDataSetChanged();
	}
	
	// Returns the time of the last successful license check in milliseconds. When none is stored
	// (0), or the value is negative or in the future (for example after the clock was set back),
	// it is reset to now and saved, which starts a fresh grace window.
	Long getLastLicenceCheckTime(){
    	Long seconds = System.currentTimeMillis();
    	SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
    	Long lastcheck = sp.getLong("lastlicensecheck", 0);
    	if (lastcheck.equals(0L) || lastcheck>seconds || lastcheck<0){
    		lastcheck = seconds;
    		setLastLicenceCheckTime();
    	}
    	return lastcheck;
	}

	// Gets the speech engine, attaches a listener that shows a toast only when playback fails, and
	// selects the voice. An invalid API key shows a toast instead; the caller checks synthesis for
	// null before speaking.
	private void prepareTTSEngine(String voice) {
		try {
			synthesis = SpeechSynthesis.getInstance(this);
			synthesis.setSpeechSynthesisEvent(new SpeechSynthesisEvent() {
				public void onPlaySuccessful() {
				}

				public void onPlayStopped() {
				}

				public void onPlayStart() {
				}

				public void onPlayFailed(Exception e) {
					Toast.makeText(_context, "Play failed", Toast.LENGTH_LONG).show();
				}

				public void onPlayCanceled() {
				}
			});
			synthesis.setVoiceType(voice);
		} catch (InvalidApiKeyException e) {
			Toast.makeText(_context, "ERROR: Invalid API key", Toast.LENGTH_LONG).show();
		}
	}
    
    // Saves the current time in milliseconds under lastlicensecheck; called after every allowed
    // check and when a bad stored value is reset.
    void setLastLicenceCheckTime() {
    	Long seconds = System.currentTimeMillis();
    	SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
    	Editor editor = sp.edit();
    	editor.putLong("lastlicensecheck", seconds);
    	editor.commit();
    }
    
    // Grace period used when the license server refuses. It is true if the last allowed check was
    // under 21 days ago (1,814,400,000 ms), or, on API 9 and up, if the app was installed under 3
    // days ago (259,200,000 ms). Example: last allowed check 30 days ago and installed 30 days ago
    // gives false.
    boolean checkLicenseByTime(){
    	Long seconds = System.currentTimeMillis();
    	
    	Long lastcheck = getLastLicenceCheckTime();
    	if (seconds - lastcheck < 1000l * 60l * 60l * 24l * 21l) return true; // 21 days
    	else {
   		// firstInstallTime exists from API level 9; older devices get no install-time grace.
   		if (Build.VERSION.SDK_INT >= 9) {

   			long installed;
				try {
					installed = _context.getPackageManager().getPackageInfo(_context.getPackageName(), 0).firstInstallTime;
				} catch (NameNotFoundException e) {
					return false;
				}
   			if (seconds - installed < 1000l * 60l * 60l * 24l * 3l) return true; // 3 days
   			else return false;
   		}
   		else return false;
    		
    	}
    	
    }
    
    // Paid builds start the asynchronous license check and set up the paid ad layout; free builds
    // show ads and the offer banner. It needs ads, and in paid builds mChecker and its callback,
    // to exist already.
    public void PayedAndFreeWorkout(){
		LinearLayout parent = (LinearLayout) findViewById(R.id.main_AdParentLinearLayout);
        LinearLayout offerFullLayout = (LinearLayout) findViewById(R.id.main_bannerOfferFull);
		if (getString(R.string.isfree).equals("false")){
			mChecker.checkAccess(mLicenseCheckerCallback);
			ads.paidApp(parent, offerFullLayout, this);
		}else ads.freeApp(parent, offerFullLayout, this);
    }
	
    // Exposed to article JavaScript as "android". The bridge calls findword off the UI thread, so
    // the text is stored first and the view changes are posted to the UI thread.
    private class JsInterface {
        public void findword(String msg){
        	wordtolocate = msg;
        	runOnUiThread(new Runnable() {
                public void run() {
                	TextView wordtextview = (TextView)findViewById(R.id.main_wordSrch);
                	wordtextview.setText(wordtolocate);
                	FrameLayout wordfind = (FrameLayout)findViewById(R.id.main_wordlocatebar);
                	Animation slideDown = AnimationUtils.loadAnimation(_context,R.anim.slide_down_in);
                	wordfind.startAnimation(slideDown);
            		wordfind.setVisibility(View.VISIBLE);
                }
            });
        }
    }

    // Draws each list row from names, dictids and the theme fields of the activity.
    public class MyCustomAdapter extends ArrayAdapter<String> {
    	
    	public MyCustomAdapter(Context context, int textViewResourceId,   ArrayList<String> names) {
    		super (context, textViewResourceId, names);
    	}
    	
    	/**
    	 * Each call inflates a new row. It applies the font size and typeface, paints the checked
    	 * row with the theme's background, pads by half the font size (fontSize 20 gives 10 px),
    	 * adds the folder icon to directory ids and sets the theme's text colour. A themeid
    	 * outside 1 to 8 leaves the layout's defaults.
    	 */
    	public View getView(int position, View convertView, ViewGroup parent) {
    		View row = getLayoutInflater().inflate(R.layout.row, parent, false);
			TextView label = (TextView)row.findViewById(R.id.row_rowlabel);
			label.setTextSize(fontSize);
    		label.setText(names.get(position));
    		
    		if (useEmbeddedFontGlobal){
    			label.setTypeface(embeddedFont);
        	}
    		ListView namesListView = (ListView)findViewById(R.id.main_listView);
    		
    		// Only the row the ListView reports as checked gets the theme's selection background.
    		if (namesListView.getCheckedItemPosition()==position){
    			switch (themeid) {
					case 1:
						label.setBackgroundResource(R.drawable.row_sel_bg_black);
						break;
					case 2:
						label.setBackgroundResource(R.drawable.row_sel_bg_blue);
						break;
					case 3:
						label.setBackgroundResource(R.drawable.row_sel_bg_green);
						break;
					case 4:
						label.setBackgroundResource(R.drawable.row_sel_bg_grey);
						break;
					case 5:
						label.setBackgroundResource(R.drawable.row_sel_bg_orange);
						break;
					case 6:
						label.setBackgroundResource(R.drawable.row_sel_bg_pink);
						break;
					case 7:
						label.setBackgroundResource(R.drawable.row_sel_bg_purple);
						break;
					case 8:
						label.setBackgroundResource(R.drawable.row_sel_bg_white);
						break;
				}
    			
    		}
    		Integer padding = (int)(fontSize/2);
    		label.setPadding(padding, padding, padding, padding);
    		// Ids above the offset are directories and get the dir icon on the right, 3 px from
    		// the text.
    		if(dictids.get(position) >100000000) {
    			label.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.dir), null);
    			label.setCompoundDrawablePadding(3);
    			}
    		switch (themeid) {
				case 1:
					label.setTextColor(getResources().getColor(R.color.blacktext));
					break;
				case 2:
					label.setTextColor(getResources().getColor(R.color.bluetext));
					break;
				case 3:
					label.setTextColor(getResources().getColor(R.color.greentext));
					break;
				case 4:
					label.setTextColor(getResources().getColor(R.color.greytext));
					break;
				case 5:
					label.setTextColor(getResources().getColor(R.color.orangetext));
					break;
				case 6:
					label.setTextColor(getResources().getColor(R.color.pinktext));
					break;
				case 7:
					label.setTextColor(getResources().getColor(R.color.purpletext));
					break;
				case 8:
					label.setTextColor(getResources().getColor(R.color.whitetext));
					break;
			}
    		return row;
    	}
    }

	@Override
	public void onClick(View v) {
		
	}
	
	// Moves to the next article in the list, wrapping from the last row to the first and skipping
	// directory rows. It then loads, logs and shows that article in the side pane exactly as a row
	// tap does. With no row selected (-1) it does nothing.
	public void setNextWord(){
		if (!prevposition.equals(-1)){
			Integer nextposition = prevposition+1;
			// From the last row, the next one is row 0.
			if (prevposition.equals(dictids.size()-1)) nextposition = 0;
			final FrameLayout wordfind = (FrameLayout)findViewById(R.id.main_wordlocatebar);
			wordfind.setVisibility(View.GONE);
			int cnt = 0;
			for (int ind = 0; ind < dictids.size() ; ind++){
				if (dictids.get(ind)<100000000) cnt++;
			}
			// At least two articles must exist, the current one and another; otherwise the swipe
			// is ignored.
			if (cnt<2) return;

			// Skips directory rows, wrapping at the end, and stops if the search comes back to the
			// start. Example: ids [100000005, 12, 13] with row 2 selected gives row 0, a
			// directory, then row 1, id 12.
			while (dictids.get(nextposition)>100000000 && !prevposition.equals(nextposition)){
				
				nextposition = nextposition+1;
				if (nextposition.equals(dictids.size())) nextposition = 0;
			}
			
			// Equal positions mean no other article was found, and nothing changes.
			if (!prevposition.equals(nextposition)){
				
		    	ListView namesListView = (ListView)findViewById(R.id.main_listView);
		    	// Moves the highlight; the bounds checks guard against the ListView holding fewer
		    	// rows than dictids.
		    	if (prevposition>=0 && prevposition<namesListView.getCount()) namesListView.setItemChecked(prevposition, false);
		    	if (nextposition>=0 && nextposition<namesListView.getCount())namesListView.setItemChecked(nextposition, true);
		    	dict_id = dictids.get(nextposition);
		    	prevposition = nextposition;
				
				MyApplication appState = ((MyApplication)getApplicationContext());
				Cursor cur = appState.getDB().fetchDescrsByQuery(dict_id);
				if (cur.moveToFirst()) {
					int wordColumn = cur.getColumnIndex("word");
					int casewordColumn = cur.getColumnIndex("caseword");
					int directionColumn = cur.getColumnIndex("direction");
	            	if (appState.getDB().isEncrypted){
			            int descrColumn = cur.getColumnIndex("descrblob");
			            byte[] descrencrypted = cur.getBlob(descrColumn);
			            Decrypter decrypter = new Decrypter();
			            descrhtml = decrypter.decrypt(descrencrypted);
	            		}
		            	else {
		            		int descrColumn = cur.getColumnIndex("descr");
		            		descrhtml = cur.getString(descrColumn);
		            		}
	            	word = cur.getString(wordColumn);
	            	caseword = cur.getString(casewordColumn);
	            	direction = cur.getInt(directionColumn);
				}
				cur.close();
				
				// Logged to history as a row tap is, then drawn with the same header sizing and
				// buttons.
				appState.getDB().SetHistoryItemByQuery(word, caseword, direction, dict_id, appState.getIsReference());
				readyhtml = appState.prepareArticle(descrhtml, true);
        		WebView webtv = (WebView)findViewById(R.id.main_webViewHtml);
        		TextView wordtv = (TextView)findViewById(R.id.main_wordtextView);
        		if (caseword.length()>200){
        			String cutted_caseword = caseword.substring(0, 200).concat("...");
        			wordtv.setText(cutted_caseword);
        		}
        		else wordtv.setText(caseword);

            	SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(_context);
            	Float fontSize = Float.valueOf(sharedPreferences.getString("fontsize", "20"));

            	Float headerFontSize;
            	if (caseword.length() > 0) headerFontSize = 1.0f / Float.valueOf(caseword.length()) * 50f * fontSize;
            	else headerFontSize = fontSize;
            	if (headerFontSize > fontSize + 2) headerFontSize = fontSize + 2;
            	if (headerFontSize < 10) headerFontSize = 10.0f;
            	
				wordtv.setTextSize(headerFontSize);

				webtv.loadDataWithBaseURL(null,readyhtml,"text/html","utf-8","about:blank");
        		webtv.setBackgroundColor(Color.TRANSPARENT);
        		
				Button addfavbutton = (Button)findViewById(R.id.main_AddFavButton);
				addfavbutton.setVisibility(View.VISIBLE);
				Button fullscreenbutton = (Button)findViewById(R.id.main_FullScreenButton);
				fullscreenbutton.setVisibility(View.VISIBLE);

               	Boolean isinfav = appState.getDB().IsInFavorites(dict_id);
               	if (isinfav.equals(true))
               		addfavbutton.setBackgroundResource(R.drawable.favorites);
               	else
               		addfavbutton.setBackgroundResource(R.drawable.favoritesgrey);

            	String voiceType = appState.getVoiceType(direction);
            	Button speechbutton = (Button)findViewById(R.id.main_SpeechButton);
            	if (voiceType.equals("none")) speechbutton.setVisibility(View.GONE);
            	else speechbutton.setVisibility(View.VISIBLE);
			}
		}
		
	}
	// Mirror of setNextWord going backwards: it wraps from row 0 to the last row, skips
	// directories and needs at least two articles. Example: with row 0 selected, the search starts
	// at the last row.
	public void setPrevWord(){
		if (!prevposition.equals(-1)){
			Integer nextposition = prevposition-1;
			if (prevposition.equals(0)) nextposition = dictids.size()-1;
			final FrameLayout wordfind = (FrameLayout)findViewById(R.id.main_wordlocatebar);
			wordfind.setVisibility(View.GONE);
			int cnt = 0;
			
			for (int ind = 0; ind < dictids.size() ; ind++){
				if (dictids.get(ind)<100000000) cnt++;
			}
			if (cnt<2) return;
			
			// Steps backwards past directory rows; reaching -1 wraps to the last index, and
			// arriving back at the start stops the loop.
			while (dictids.get(nextposition)>100000000 && !prevposition.equals(nextposition)){
				nextposition = nextposition-1;
				if (nextposition.equals(-1)) nextposition = dictids.size()-1;
			}
									
			if (!prevposition.equals(nextposition)){
				ListView namesListView = (ListView)findViewById(R.id.main_listView);
				if (prevposition>=0 && prevposition<namesListView.getCount()) namesListView.setItemChecked(prevposition, false);
				if (nextposition>=0 && nextposition<namesListView.getCount()) namesListView.setItemChecked(nextposition, true);
		    	dict_id = dictids.get(nextposition);
		    	prevposition = nextposition;
				
				MyApplication appState = ((MyApplication)getApplicationContext());
				Cursor cur = appState.getDB().fetchDescrsByQuery(dict_id);
				if (cur.moveToFirst()) {
					int wordColumn = cur.getColumnIndex("word");
					int casewordColumn = cur.getColumnIndex("caseword");
					int directionColumn = cur.getColumnIndex("direction");
	            	if (appState.getDB().isEncrypted){
			            int descrColumn = cur.getColumnIndex("descrblob");
			            byte[] descrencrypted = cur.getBlob(descrColumn);
			            Decrypter decrypter = new Decrypter();
			            descrhtml = decrypter.decrypt(descrencrypted);
	            		}
		            	else {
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
        		WebView webtv = (WebView)findViewById(R.id.main_webViewHtml);
        		TextView wordtv = (TextView)findViewById(R.id.main_wordtextView);
        		if (caseword.length()>200){
        			String cutted_caseword = caseword.substring(0, 200).concat("...");
        			wordtv.setText(cutted_caseword);
        		}
        		else wordtv.setText(caseword);

            	SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(_context);
            	Float fontSize = Float.valueOf(sharedPreferences.getString("fontsize", "20"));

            	Float headerFontSize;
            	if (caseword.length() > 0) headerFontSize = 1.0f / Float.valueOf(caseword.length()) * 50f * fontSize;
            	else headerFontSize = fontSize;
            	if (headerFontSize > fontSize + 2) headerFontSize = fontSize + 2;
            	if (headerFontSize < 10) headerFontSize = 10.0f;
            	
				wordtv.setTextSize(headerFontSize);
        		
				webtv.loadDataWithBaseURL(null,readyhtml,"text/html","utf-8","about:blank");
        		webtv.setBackgroundColor(Color.TRANSPARENT);
        		
				Button addfavbutton = (Button)findViewById(R.id.main_AddFavButton);
				addfavbutton.setVisibility(View.VISIBLE);
				Button fullscreenbutton = (Button)findViewById(R.id.main_FullScreenButton);
				fullscreenbutton.setVisibility(View.VISIBLE);

               	Boolean isinfav = appState.getDB().IsInFavorites(dict_id);
               	if (isinfav.equals(true))
               		addfavbutton.setBackgroundResource(R.drawable.favorites);
               	else
               		addfavbutton.setBackgroundResource(R.drawable.favoritesgrey);

            	String voiceType = appState.getVoiceType(direction);
            	Button speechbutton = (Button)findViewById(R.id.main_SpeechButton);
            	if (voiceType.equals("none")) speechbutton.setVisibility(View.GONE);
            	else speechbutton.setVisibility(View.VISIBLE);

			}
		}
		
	}
	
	// Counts resumes that have a network while update checks are on, and starts the background
	// check on every 30th one: runs 0, 30, 60 and so on. For runs 45, 45/30 is 1.5 but rounds to
	// 2, so no check. The counter is saved after each counted resume.
	public void checkDBUpdateFunction(SharedPreferences sharedPreferences){
        if (sharedPreferences.getBoolean("checkDBUpdates", true)){
        	MyApplication appState = ((MyApplication)getApplicationContext());
            boolean inetConnected = checkInternetConnection(appState);
            if (inetConnected) {
               	int n = 30;
               	int runs = sharedPreferences.getInt("runNumber", 0);
				float r1 = (float)runs/n;
				float r2 = Math.round((float)runs/n);
				// The float quotient equals its rounded value only when runs is a multiple of n.
				if (r1 == r2){
					chkDBUpd = new checkDBUpdateTask();
					chkDBUpd.execute("");
				}
				runs++;
	            Editor editor = sharedPreferences.edit();
	            editor.putInt("runNumber", runs);
		    	editor.commit();
            }	    	
        }
	}
	
    // Asks whether to update the database. OK closes the database, deletes dict.db under the
    // stored dbpath and restarts through DBCopyActivity. Later does nothing. Never turns off
    // checkDBUpdates, which stops checkDBUpdateFunction from checking again.
    private void showUpdateDialog() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

        alertDialog.setTitle(R.string.upd_dialog_title);

        alertDialog.setMessage(R.string.upd_dialog_message);

        alertDialog.setCancelable(true);

        alertDialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                	MyApplication appState = ((MyApplication)getApplicationContext());
                	// The database is closed before its file is deleted; if the delete fails, a
                	// toast is shown and this screen stays.
                	appState.getDB().close();
            		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
            		String dbpath = sharedPreferences.getString("dbpath", "").concat("/dict.db");
            		File file = new File(dbpath);
            		boolean deleted = file.delete();
            		if (deleted) {
                		Intent intent = new Intent(getApplicationContext(), DBCopyActivity.class);
                		// CLEAR_TOP and finish() close this screen, so the app goes on with the
                		// copy activity.
                		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                		startActivity(intent);
                		finish();
            		}
            		else Toast.makeText(getBaseContext(), "Error: could not delete database file", Toast.LENGTH_SHORT).show();           	
                }
        });

        alertDialog.setNegativeButton(R.string.later,
        new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
        });

        alertDialog.setNeutralButton(R.string.never,
        new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                	SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
                	Editor editor = sharedPreferences.edit();
                	editor.putBoolean("checkDBUpdates", false);
                	editor.commit();
                }
        });
        alertDialog.show();
    }

	// Runs CheckUpdate off the UI thread. A result above 0 posts the update dialog to the UI
	// thread, and the dialog opens only if the screen is still visible when that post runs.
	private class checkDBUpdateTask extends AsyncTask<String, Void, Integer> {
		@Override
	    protected Integer doInBackground(String ... dbpath) {

			MyApplication appState = ((MyApplication)getApplicationContext());
			
            CheckUpdate chkupd = new CheckUpdate(appState);
            int res = chkupd.chk(ads);

			if (res > 0){
				runOnUiThread(new Runnable() {
	                public void run() {
	                	if (activityIsVisible){
		                	showUpdateDialog();
	                	}
	                }   
				});
			}
	    	return res;
		}

		protected void onPostExecute(Integer res) {
	    }
	    protected void onCancelled() {
	    }
	}
	
    // License results. allow saves the check time, restarting the 21-day grace. dontAllow blocks
    // the app with a dialog only after checkLicenseByTime runs out: Buy opens the store page and
    // closes, Quit closes. applicationError does nothing.
    private class MyLicenseCheckerCallback implements LicenseCheckerCallback {
        public void allow(int policyReason) {
        	setLastLicenceCheckTime();
            if (isFinishing()) {
                // Don't update the UI if the Activity is finishing.
                return;
            }
        }

        public void dontAllow(int policyReason) {
            if (isFinishing()) {
                // Don't update the UI if the Activity is finishing.
                return;
            }
            // Within the grace period the refusal is ignored and the app keeps working.
            if (!checkLicenseByTime()){
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(_this);
         
                // set title
                alertDialogBuilder.setTitle(getString(R.string.unlicensed_dialog_title));
         
                // set dialog message
                alertDialogBuilder
                    .setMessage(getString(R.string.unlicensed_dialog_body))
                    .setCancelable(false)
                    .setPositiveButton(getString(R.string.buy_button),
						  new DialogInterface.OnClickListener() {
						    public void onClick(DialogInterface dialog,int id) {
								Intent browserIntent = new Intent(
										Intent.ACTION_VIEW,
										Uri.parse("market://details?id=" + getString(R.string.linktofull)));
								startActivity(browserIntent);
								finish();
						    }
						  })
					.setNegativeButton(getString(R.string.quit_button),
						  new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,int id) {
								finish();
							}
						  })
				.setIcon(R.drawable.deleteall);
         
                // create alert dialog
                AlertDialog alertDialog = alertDialogBuilder.create();
         
                // show it
                alertDialog.show();
            }
        }

        public void applicationError(int errorCode) {
        }
    }

	// Copies assets/fonts/<fileName> into the app's private files in 1 KB chunks. It returns true
	// once both streams are closed, and false if any step throws.
	private boolean copyFile(Context context, String fileName){
		boolean status=false;
		try {
			FileOutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
			String s = "fonts/".concat(fileName); 
			InputStream in = context.getAssets().open(s); 
			byte[] buf = new byte[1024]; int len; 
			while ((len=in.read(buf)) > 0) 
				out.write(buf, 0, len); 
			out.close(); 
			in.close();
			return true;
		} 
		catch (Exception e) {} 
		return status;
	}
}
