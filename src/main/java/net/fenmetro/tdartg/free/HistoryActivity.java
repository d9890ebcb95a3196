/*
 * Shows the stored lookup history as a list and lets the user open, step through, favorite, speak,
 * delete or clear its entries. onResume reloads the parallel lists names and dictids from the
 * database each time, and a tap on a row loads that entry's article either into a side panel
 * beside the list or into WordActivity, depending on showArticleNear. The fields word, caseword,
 * direction, dict_id, descrhtml and prevposition hold the entry currently shown. Row taps, swipes
 * (setNextWord, setPrevWord) and the locate button write them, and the favorite, speech and
 * full-screen buttons read them. Words tapped inside the article reach the activity through a
 * JavaScript bridge that opens a locate bar. The database is opened in onResume and closed in
 * onPause and onDestroy, so every database call here runs between those.
 */
package net.fenmetro.tdartg.free;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.GestureDetector;
import android.view.GestureDetector.SimpleOnGestureListener;
import android.view.LayoutInflater;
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
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import org.ispeech.SpeechSynthesis;
import org.ispeech.SpeechSynthesisEvent;
import org.ispeech.error.BusyException;
import org.ispeech.error.InvalidApiKeyException;
import org.ispeech.error.NoNetworkException;

/**
 * The lint check for enabling JavaScript is suppressed for the whole class; onCreate turns
 * JavaScript on for the article WebView so the page can call the bridge registered under the name
 * android.
 */
@SuppressLint("SetJavaScriptEnabled")
public class HistoryActivity extends Activity implements OnClickListener {

	/**
	 * Adapter built on the names list itself, so changing names and then calling
	 * notifyDataSetChanged is how the list view is refreshed.
	 */
	MyCustomAdapter namesAA;
	/**
	 * Row labels (caseword values); index i here pairs with index i in dictids, and every place
	 * below that adds, removes or clears one list does the same to the other.
	 */
	ArrayList<String> names;
	/**
	 * Dictionary ids of the history rows, parallel to names; a row position is turned into the id
	 * to fetch through this list.
	 */
	ArrayList<Integer> dictids;
	SpeechSynthesis synthesis;
	Context _context;
	View.OnTouchListener gestureListener;
	/**
	 * Swipe thresholds checked in MyGestureDetector.onFling: minimum horizontal distance and
	 * maximum vertical drift in pixels, and minimum speed in pixels per second.
	 */
	private static final int SWIPE_MIN_DISTANCE = 120;
	private static final int SWIPE_MAX_OFF_PATH = 250;
	private static final int SWIPE_THRESHOLD_VELOCITY = 200;
	private GestureDetector gestureDetector;
	ListView namesListView;
	/**
	 * Row color theme, 1 to 8, loaded from the listTheme preference in onResume; any other value
	 * leaves the row's default background and text color.
	 */
	Integer themeid=2;
	/**
	 * Text size for list rows, refreshed from the fontsize preference in onResume and read by
	 * MyCustomAdapter.getView.
	 */
	Float fontSize=20f;
	private AdsHelper ads;
	Typeface embeddedFont;
	Boolean useEmbeddedFontGlobal = false;
	/**
	 * List index of the entry currently shown, or -1 when none; setNextWord and setPrevWord do
	 * nothing while it is -1 and step from it otherwise.
	 */
	Integer prevposition=-1;
	String word = "";
	String caseword="";
	String descrhtml = "";
	/**
	 * Word handed over by the JavaScript bridge and looked up when the locate button is pressed.
	 */
	String wordtolocate;
	Integer direction = 0;
	/**
	 * Id of the shown entry; 0 means nothing is loaded, and the favorite button ignores clicks in
	 * that case.
	 */
	Integer dict_id = 0;
	/**
	 * Set to 1 once the list's context menu is built; onContextItemSelected acts only when it is
	 * 1.
	 */
	Integer currentContextMenu=0;
	/**
	 * True when articles open in the side panel next to the list instead of in WordActivity; it
	 * also enables swiping between entries.
	 */
	Boolean showArticleNear;
	Integer parent_id;
	/**
	 * Article HTML after appState.prepareArticle, exactly as loaded into the WebView.
	 */
	String readyhtml;
	/**
	 * Builds the screen, hides the controls that only make sense once an article is shown, and
	 * wires up every listener; the list itself is filled later, in onResume.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Must run before setContentView; Android rejects window features requested after content
		// has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		//---just invisible bar at top without title---
		
	    
	    
		setContentView(R.layout.history);
		
		// Starts at 0 and is set from the parentid column when a reference entry is opened.
		parent_id = 0;
		this._context = this.getBaseContext();
		
		// The locate bar stays hidden until the JavaScript bridge reports a tapped word.
		FrameLayout wordfind = (FrameLayout) findViewById(R.id.hist_wordlocatebar);
		wordfind.setVisibility(View.GONE);
		
		// The ads helper must exist before PayedAndFreeWorkout, which hands the ad layouts to it.
		ads = new AdsHelper();
		ads.create();
		
		PayedAndFreeWorkout();
		
		names = new ArrayList<String>();
		dictids = new ArrayList<Integer>();
		namesAA = new MyCustomAdapter(getApplicationContext(), R.layout.row, names);
		
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

		// large and xlarge screens show the article next to the list by default
		boolean defaultShowNear = false;
		// Masks out the screen size bits; on large and xlarge screens the side panel is the
		// default, though the showArticleNearList preference overrides it either way.
		if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE || (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
			defaultShowNear=true;
		}
		showArticleNear = sharedPreferences.getBoolean("showArticleNearList", defaultShowNear);
		
		// The favorite, speech and full-screen buttons act on the shown entry, so they start
		// hidden and are made visible when an entry is opened in the side panel.
		Button addfavbutton = (Button) findViewById(R.id.hist_AddFavButton);
		addfavbutton.setVisibility(View.GONE);
		Button speechbutton = (Button) findViewById(R.id.hist_SpeechButton);
		speechbutton.setVisibility(View.GONE);
		Button fullscreenbutton = (Button) findViewById(R.id.hist_FullScreenButton);
		fullscreenbutton.setVisibility(View.GONE);
		namesListView = (ListView) findViewById(R.id.hist_listView);
		// A long press on a row raises the menu built in onCreateContextMenu.
		this.registerForContextMenu(namesListView);
		namesListView.setAdapter(namesAA);
		
		JsInterface jsInterface = new JsInterface();
		WebView webtv = (WebView) findViewById(R.id.hist_webViewHtml);
		// JavaScript lets the article page call findword on the object exposed under the name
		// android.
		webtv.getSettings().setJavaScriptEnabled(true);
		        		        
		webtv.addJavascriptInterface(jsInterface, "android");
		
		// Touches on the layouts and buttons are fed to the gesture detector so horizontal flings
		// reach MyGestureDetector.
		gestureDetector = new GestureDetector(_context, new MyGestureDetector());
		gestureListener = new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				return gestureDetector.onTouchEvent(event);
			}
		};
		
		LinearLayout mainlo = (LinearLayout) findViewById(R.id.hist_motherLayout);
		mainlo.setOnClickListener(this);
		mainlo.setOnTouchListener(gestureListener);
		
		LinearLayout mainmainlo = (LinearLayout) findViewById(R.id.hist_mainLayout);
		mainmainlo.setOnClickListener(this);
		mainmainlo.setOnTouchListener(gestureListener);
		
		// These listeners pointing at this are replaced below for all three buttons; only the
		// touch listeners set here stay in effect.
		addfavbutton.setOnClickListener(this);
		addfavbutton.setOnTouchListener(gestureListener);
		speechbutton.setOnClickListener(this);
		speechbutton.setOnTouchListener(gestureListener);		
		fullscreenbutton.setOnClickListener(this);
		fullscreenbutton.setOnTouchListener(gestureListener);
		
		speechbutton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v)
			{
				// Speech needs a network connection, so the check runs before the engine is
				// touched.
				boolean isinetconnected=checkInternetConnection(getBaseContext());
				if (isinetconnected){
					
					MyApplication appState = ((MyApplication)getApplicationContext());
					// The voice depends on the translation direction of the shown entry.
					String voicetype = appState.getVoiceType(direction);
					// The engine is fetched and configured on every press; if it was never
					// obtained, synthesis stays null and the else branch reports it.
					prepareTTSEngine(voicetype);
					if (synthesis!=null) {							
						try {
							// Speaks word, not caseword, which is the form shown in the header.
							synthesis.speak(word);
						} catch (BusyException e) {
							e.printStackTrace();
							Toast.makeText(_context, getString(R.string.err_sdkbusy), Toast.LENGTH_LONG).show();
						} catch (NoNetworkException e) {								
							Toast.makeText(_context, getString(R.string.no_internet_connection), Toast.LENGTH_LONG).show();
						}
					} else{
						Toast.makeText(_context, getString(R.string.ttsnotinit), Toast.LENGTH_LONG).show();
						
					}			
				} else{
					Toast.makeText(_context, getString(R.string.no_internet_connection), Toast.LENGTH_LONG).show();
				}
			}
		});
		

		
		// Opens the shown entry in WordActivity; the list position and the id list are stored on
		// the application object alongside the extras.
		fullscreenbutton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v)
			{				
				Bundle b = new Bundle();
				MyApplication appState = ((MyApplication)getApplicationContext());
								
				b.putString("descrhtml", descrhtml);
				b.putString("word",word);
				b.putString("caseword", caseword);
				b.putInt("direction", direction);
				b.putInt("dictid", dict_id);
				b.putBoolean("camefromwidget",false);
				appState.setListPosition(prevposition);
				appState.setDictIDs(dictids);		
				
				Intent myIntent = new Intent(getBaseContext(), WordActivity.class);
				myIntent.putExtras(b);
				
				startActivityForResult(myIntent, 0);				
				
			}
		});
		
		Button wordlocatebutton = (Button) findViewById(R.id.hist_LocateButton);
		
		addfavbutton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v)
			{
				// dict_id 0 means no entry has been opened yet, so there is nothing to add or
				// remove.
				if (!dict_id.equals(0)) {
					MyApplication appState = ((MyApplication)getApplicationContext());
					
					Boolean isinfav = appState.getDB().IsInFavorites(dict_id);
					// Toggles membership and swaps the icon: favorites when stored, favoritesgrey
					// when not.
					if (isinfav.equals(true)) {
						appState.getDB().RemoveWordFromFavorite(dict_id);
						Toast.makeText(getApplicationContext(), getText(R.string.removedfromfav), Toast.LENGTH_SHORT).show();
						addfavbutton.setBackgroundResource(R.drawable.favoritesgrey);
					} else{
						// Adding needs the word fields as well as the id, plus the current
						// reference flag from the application object.
						appState.getDB().SetFavoriteItemByQuery(word, caseword, direction, dict_id,appState.getIsReference());
						
						Toast.makeText(getApplicationContext(), getText(R.string.addedtofav), Toast.LENGTH_SHORT).show();
						addfavbutton.setBackgroundResource(R.drawable.favorites);
					}
				}
			}
		});
		
		
		
		
		// Row tap: loads the entry's fields from the database, records the visit, marks the row,
		// then shows the article in the side panel or in WordActivity.
		namesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() { 
			
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				prevposition =position;
				Bundle b = new Bundle();
				// The row position maps to the id through the parallel dictids list.
				dict_id = dictids.get(position);
				
				FrameLayout wordfind = (FrameLayout) findViewById(R.id.hist_wordlocatebar);
				wordfind.setVisibility(View.GONE);
				
				MyApplication appState = ((MyApplication)getApplicationContext());
				Cursor cur; 
				
				// Reference mode reads through the reference query instead of the regular one.
				if (appState.getIsReference()){
					
					cur = appState.getDB().fetchReferenceDescrsByQuery(dict_id);	
				} else {
					cur = appState.getDB().fetchDescrsByQuery(dict_id);
				}	
	    		
				
	    		// If no row comes back, the fields keep the values of the entry shown before, and
	    		// those are what gets recorded and displayed below.
	    		if (cur.moveToFirst()) {

	    			 
	    			 
	    			 int wordColumn = cur.getColumnIndex("word");
	    			 
	    			 int casewordColumn = cur.getColumnIndex("caseword");
	    			 int directionColumn = cur.getColumnIndex("direction");
	    			 // An encrypted database stores the article in the descrblob column, which
	    			 // Decrypter turns into HTML; otherwise the HTML is read directly from descr.
	    			 if (appState.getDB().isEncrypted) {
	    				 int descrColumn = cur.getColumnIndex("descrblob");
	    				 byte [] descrencrypted = cur.getBlob(descrColumn);
	    				 Decrypter decrypter = new Decrypter();
	    				 descrhtml = decrypter.decrypt(descrencrypted);

	    			 } else{
	    				 int descrColumn = cur.getColumnIndex("descr");
		    			 descrhtml = cur.getString(descrColumn);	
	    			 }
	    			 
	    			 word = cur.getString(wordColumn);
	    			 caseword = cur.getString(casewordColumn);
	    			 direction = cur.getInt(directionColumn);
	    			 // Only reference entries read a parent id; it is also copied to the
	    			 // application object, and onDestroy resets that copy to 0.
	    			 if (appState.getIsReference()) {
	    				 int parentidColumn = cur.getColumnIndex("parentid");
	    				 parent_id = cur.getInt(parentidColumn);
	    				 appState.setParentID(parent_id);
	    			 }    			 
	    		}
	    		cur.close();
	    		// The visit is written to the database only; names and dictids are not reloaded
	    		// here, so the list shows the change on the next onResume.
	    		appState.getDB().SetHistoryItemByQuery(word, caseword, direction, dict_id,appState.getIsReference());
				
				// 1.1 set list selector
	    	    final ListView namesListView = (ListView) findViewById(R.id.hist_listView);
	    	    // Checking the row is what makes MyCustomAdapter.getView draw it with the selected
	    	    // background for the theme.
	    	    namesListView.setItemChecked(position, true);	    	    
					    	                              				 
				
				if (showArticleNear) {
					readyhtml=appState.prepareArticle(descrhtml,true);
					final WebView webtv = (WebView) findViewById(R.id.hist_webViewHtml);
					final TextView wordtv = (TextView)findViewById(R.id.hist_wordtextView);
				  	Animation slideRight = AnimationUtils.loadAnimation(_context, R.anim.slide_right_in);
				   
			   		LinearLayout right_linearlayout= (LinearLayout) findViewById(R.id.hist_rightLinearLayout);	
			   		// The slide animation plays only when the panel becomes visible, not when it
			   		// already shows an earlier entry.
			   		if (!( right_linearlayout.getVisibility()==View.VISIBLE)) {
			   			right_linearlayout.startAnimation(slideRight);	 			
			   		}
			   		
			   		right_linearlayout.setVisibility(View.VISIBLE);
				 	
		      		// Loads the prepared HTML with no base URL and about:blank as the history URL.
		      		webtv.loadDataWithBaseURL(null, readyhtml, "text/html", "utf-8", "about:blank");
		      		webtv.setBackgroundColor(Color.TRANSPARENT);
		      		
		      		// Headers longer than 400 characters are cut to their first 400 plus three
		      		// dots.
		      		if (caseword.length()>400) {
		      			String cutted_caseword = caseword.substring(0, 400).concat("...");
		      			wordtv.setText(cutted_caseword);
	      			} else{
	      				wordtv.setText(caseword);	      			
	      			}
		      			
			   		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(_context);
			   		String fsize = sharedPreferences.getString("fontsize", "20");
			   		
			   		Float headerFontSize;
			   		Float dbl_fsize = Float.valueOf(fsize);
					if (caseword.length()>0) {
						// Header size shrinks with word length: 50 * base / length, capped at base
						// + 2 and raised to at least 10. With base 20, a 10-character word gives
						// 100, capped to 22; 100 characters give 10; 200 give 5, raised to 10.
						// With base 20, words up to 45 characters get 22.
						headerFontSize = (1f/Float.valueOf(caseword.length()))*50f*dbl_fsize;
		  			} else {
		  				headerFontSize = dbl_fsize;
		  			}
					if (headerFontSize>dbl_fsize + 2f) {
						headerFontSize = dbl_fsize + 2f;
					}
					if (headerFontSize<10f) {
						headerFontSize = 10f;
					}
					wordtv.setTextSize(headerFontSize);
			   		
			   		Button addfavbutton = (Button) findViewById(R.id.hist_AddFavButton);
			   		addfavbutton.setVisibility(View.VISIBLE);
			   		Button fullscreenbutton = (Button) findViewById(R.id.hist_FullScreenButton);
			   		fullscreenbutton.setVisibility(View.VISIBLE);
			   		
			   		// The favorite icon reflects whether the newly opened entry is already stored.
			   		Boolean isinfav = appState.getDB().IsInFavorites(dict_id);
					if (isinfav.equals(true)) {
						addfavbutton.setBackgroundResource(R.drawable.favorites);
					} else{
						addfavbutton.setBackgroundResource(R.drawable.favoritesgrey);
					}
					
			   		String voicetype = appState.getVoiceType(direction);
			   		// A voice type of none means no speech for this direction, so the speech
			   		// button is hidden.
			   		if (voicetype.equals("none")) {
			   			speechbutton.setVisibility(View.GONE);
					} else{
						speechbutton.setVisibility(View.VISIBLE);
					}
			   		
				} else{
					// Without the side panel the entry opens in WordActivity with the same extras
					// the full-screen button sends.
					b.putString("descrhtml", descrhtml);
					b.putString("word",word);
					b.putString("caseword", caseword);
					b.putInt("direction", direction);
					b.putInt("dictid", dict_id);
					b.putBoolean("camefromwidget",false);
					
					// position equals prevposition here, since the tap handler set it first.
					appState.setListPosition(position);
					appState.setDictIDs(dictids);		
					
					Intent myIntent = new Intent(getBaseContext(), WordActivity.class);
					myIntent.putExtras(b);
											
					startActivityForResult(myIntent, 0);
				}
						 						
						    }
						});	    		
		
		// Locate button: asks the application object for the word passed by the JavaScript bridge
		// and shows its article in the panel, or closes the activity when the lookup returns null.
		wordlocatebutton.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v)
			{

				MyApplication appState = ((MyApplication)getApplicationContext());				
				Word wordfound = appState.setWordToLocate(wordtolocate);
				final ListView namesListView = (ListView) findViewById(R.id.hist_listView);
				// The located word is not a list row, so the selected row is unchecked; the bounds
				// check covers rows removed since. prevposition is left as it is, so swipes
				// continue from that row.
				if (prevposition>=0 && prevposition<namesListView.getCount()) {
					namesListView.setItemChecked(prevposition, false);
				}
				if (wordfound !=null ) {
					// The fields come from the returned Word rather than from a cursor.
					descrhtml = wordfound.getDescr();
					readyhtml=appState.prepareArticle(descrhtml,true);
					word = wordfound.getWord();
					caseword = wordfound.getCaseWord();
					direction = wordfound.getDir();
					dict_id = wordfound.getID();
					final WebView webtv = (WebView) findViewById(R.id.hist_webViewHtml);
					final TextView wordtv = (TextView)findViewById(R.id.hist_wordtextView);
      		
					webtv.loadDataWithBaseURL(null, readyhtml, "text/html", "utf-8", "about:blank");
					webtv.setBackgroundColor(Color.TRANSPARENT);
					

					if (caseword.length()>400) {
						String cutted_caseword = caseword.substring(0, 400).concat("...");
						wordtv.setText(cutted_caseword);
					} else{
						wordtv.setText(caseword);	      			
					}
					SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(_context);
			   		String fsize = sharedPreferences.getString("fontsize", "20");
			   		Float headerFontSize;
			   		Float dbl_fsize = Float.valueOf(fsize);
					if (caseword.length()>0) {
						headerFontSize = (1f/Float.valueOf(caseword.length()))*50f*dbl_fsize;
		  			} else {
		  				headerFontSize = dbl_fsize;
		  			}
					if (headerFontSize>dbl_fsize + 2f) {
						headerFontSize = dbl_fsize + 2f;
					}
					if (headerFontSize<10f) {
						headerFontSize = 10f;
					}	
					wordtv.setTextSize(headerFontSize);
		   		
					// The icon is refreshed only for a real id; id 0 leaves it as it was.
					if (!dict_id.equals(0)) {						
							Boolean isinfav = appState.getDB().IsInFavorites(dict_id);
						
							if (isinfav.equals(true)) {
								addfavbutton.setBackgroundResource(R.drawable.favorites);
							} else{
								addfavbutton.setBackgroundResource(R.drawable.favoritesgrey);
							}					
					}
					// The located word is recorded in history the same way a tapped row is.
					appState.getDB().SetHistoryItemByQuery(word, caseword, direction, dict_id,appState.getIsReference());
					
					FrameLayout wordfind = (FrameLayout) findViewById(R.id.hist_wordlocatebar);
					wordfind.setVisibility(View.GONE);
					
					String voicetype = appState.getVoiceType(direction);
					if (voicetype.equals("none")) {
						speechbutton.setVisibility(View.GONE);
					} else{
						speechbutton.setVisibility(View.VISIBLE);
					}
				} else{
					// No match for the word: the activity finishes.
					finish();
				}		
			}
		});	    		
		

		LinearLayout adText = (LinearLayout)findViewById(R.id.hist_bannerOfferFull);
		adText.setOnClickListener(new View.OnClickListener() {
	         public void onClick(View v)
	         {
	        	 // The offer banner opens the store page for the id in linktofull; when no app
	        	 // handles market links, the exception is swallowed and nothing happens.
	        	 Intent browserIntent = new Intent("android.intent.action.VIEW", 
	             Uri.parse("market://details?id="+getString(R.string.linktofull)));
	        	 try { startActivity(browserIntent); } catch (ActivityNotFoundException e) { }
	         }
	       });
		
	}

	@Override
	protected void onDestroy() {
		// Besides the ads, closes the database and resets the parent id on the application object,
		// which the reference branch of the tap handler sets.
		super.onDestroy();
		ads.destroy();
		MyApplication appState = ((MyApplication)getApplicationContext());
		appState.getDB().close();
		appState.setParentID(0);
	}
	
	/**
	 * Turns horizontal flings into navigation: right-to-left shows the next entry and
	 * left-to-right the previous one, both only in side-panel mode; without the panel, a
	 * left-to-right fling closes the activity.
	 */
	class MyGestureDetector extends SimpleOnGestureListener {
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			try {
				// Example: a fling from x 400 to x 250 with vertical drift 40 and speed 500 passes
				// (150 > 120, 40 <= 250, 500 > 200) and goes to setNextWord; any drift above 250
				// rejects the fling.
				if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH) // not a horizontal swipe
					return false;
					// right to left swipe
					if(e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {						
						if (showArticleNear) {
							setNextWord();
						}
					}
					// left to right swipe	
				else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
					if (showArticleNear) {
						setPrevWord();
					} else{
						finish();
					}
					}
			} catch (Exception e) {
				// Any exception during navigation is printed and the fling is treated as
				// unhandled.
				e.printStackTrace();
			}
			// Returning false leaves the event unconsumed, so the touched view's own handling
			// still sees it.
			return false;
		}
	}
	
	/**
	 * Item ids are indexes into the histcontextmenu array, as added in onCreateContextMenu: 0
	 * deletes the pressed row, and any other id clears the whole history at once, without the
	 * confirmation dialog the options menu shows.
	 */
	public boolean onContextItemSelected (MenuItem item) {
				
		AdapterContextMenuInfo info = (AdapterContextMenuInfo) item.getMenuInfo();
		
		Integer menuItemIndex = item.getItemId();
		
		if (currentContextMenu.equals(1)) {
			if (menuItemIndex.equals(0)) {
				// caseword and dict_id take the removed row's values before the database delete.
				caseword=names.get(info.position);
				dict_id=dictids.get(info.position);
				MyApplication appState = ((MyApplication)getApplicationContext());
				appState.getDB().RemoveWordFromHistory(dict_id);
				// Both parallel lists lose the same index so they stay aligned.
				names.remove(info.position);
				dictids.remove(info.position);
				// Keeps prevposition on the same entry: showing row 5 and removing row 2 gives 4.
				// Removing the shown row moves it to the row before, and removing row 0 while it
				// is shown gives -1, which stops swiping.
				if (info.position <= prevposition) prevposition--;
				namesAA.notifyDataSetChanged();
				Toast.makeText(getApplicationContext(), getText(R.string.removedfromhist), Toast.LENGTH_SHORT).show();
				
			} else{
				MyApplication appState = ((MyApplication)getApplicationContext());
				appState.getDB().ClearHistory();
				// prevposition is kept, but with empty lists setNextWord and setPrevWord count no
				// usable ids and change nothing.
				names.clear();
				dictids.clear();
				namesAA.notifyDataSetChanged();
				Toast.makeText(getApplicationContext(), getText(R.string.historycleared), Toast.LENGTH_SHORT).show();
			}		
		}
		
		

		return true;
	}
	
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenuInfo menuInfo) {
		// Only the history list gets a menu: its header is the pressed row's text and its items
		// come from the histcontextmenu array, each with its index as id and order.
		if (v.getId()==R.id.hist_listView) {
			AdapterContextMenuInfo info = (AdapterContextMenuInfo) menuInfo;
			menu.setHeaderTitle(names.get(info.position));
			String[] menuItems = getResources().getStringArray(R.array.histcontextmenu);
			for (int i = 0; i<menuItems.length; i++) {
				menu.add(Menu.NONE, i, i, menuItems[i]);
			}
			currentContextMenu=1;
		}
		
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		// The item order in this resource matters, since onPrepareOptionsMenu reads the remove-ads
		// item by index 2.
		inflater.inflate(R.layout.context_menu_hist, menu);
		return true;
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {		
		switch (item.getItemId()) {
		    case R.id.hist_submenu_settings:	        	
		    	Intent myIntent = new Intent(getBaseContext(), Preferences.class);
				startActivityForResult(myIntent, 0);			
		        return true;
		    case R.id.hist_submenu_viewinfo:
		    	Intent infoIntent = new Intent(getBaseContext(), InfoActivity.class);
				startActivityForResult(infoIntent, 0);
		        return true;
		    case R.id.hist_submenu_removeads:
		    	Intent browserIntent = new Intent("android.intent.action.VIEW", 
		             Uri.parse("market://details?id="+getString(R.string.linktofull)));
		    	try { startActivity(browserIntent); } catch (ActivityNotFoundException e) { }
		        return true;
		    // Clearing from the options menu asks for confirmation first; the positive button
		    // clears the database and both lists the same way the context menu does.
		    case R.id.hist_submenu_deleteall:
		    	final Builder alertDialogBuilder = new AlertDialog.Builder(this);
		    	// set dialog message
		    	alertDialogBuilder.setTitle("")
		    		.setMessage(getString(R.string.clearhist))
		    		.setCancelable(true)	
		    		.setPositiveButton(getString(R.string.ok),new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,int id) {		
			    			MyApplication appState = ((MyApplication)getApplicationContext());
			    			appState.getDB().ClearHistory();
			    			names.clear();
			        		dictids.clear();
			        		namesAA.notifyDataSetChanged();
			        		
			        		Toast.makeText(getApplicationContext(), getText(R.string.historycleared), Toast.LENGTH_SHORT).show();
							}
						})
					.setNegativeButton(getString(R.string.cancel),new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,int id) {
								// if this button is clicked, just close
								// the dialog box and do nothing
								dialog.cancel();
								}
							}).setIcon(R.drawable.deleteall);
		    	 
		    		// create alert dialog
		    		AlertDialog alertDialog = alertDialogBuilder.create();
		    	 
		    		// show it
		    		alertDialog.show();		    	
		    	
		        return true;
		    
		    default:
		        // Unknown items go to the platform default handling.
		        return super.onOptionsItemSelected(item);
		}
    }
		
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Item 2 is shown only in the free build, as told by the isfree string resource.
		MenuItem removeads = menu.getItem(2);
		if (getString(R.string.isfree).equals("false")) {
			removeads.setVisible(false);
		} else {
			removeads.setVisible(true);
		}
        return true;
    }
	
	@Override
	public void onResume() {
		super.onResume();
		
		final MyApplication appState = ((MyApplication)getApplicationContext());
		DataBaseHelper db = appState.getDB();
		// onPause closes the database, so it is reopened before any query.
		if (!db.isOpened()) {			
			db.openDataBase();
		}
		
		// A pending word to locate closes this screen; finish does not return early, so the rest
		// of this method still runs.
		if (appState.haveWordToLocate()) {
			finish();
		}
		
		final ListView namesListView = (ListView) findViewById(R.id.hist_listView);
		// Drops the check mark of the last shown row before the reload; prevposition itself is
		// kept.
		if (prevposition>=0 && prevposition<namesListView.getCount()) {
			namesListView.setItemChecked(prevposition, false);
		}

		ListView view = (ListView) findViewById(R.id.hist_listView);
		// Rebuilds both parallel lists from FetchHistory in cursor order, reading caseword for the
		// label and dict_id for the id.
		Cursor cur = appState.getDB().FetchHistory();
		dictids.clear();
		names.clear();
    	if (cur.moveToFirst()) {

    		String word;
    		int casewordColumn = cur.getColumnIndex("caseword");
    		
    		int idColumn = cur.getColumnIndex("dict_id");
	    	do {
	     
	    	 word = cur.getString(casewordColumn); 
	    	 // Each row is also written into the dict_id field, so after the loop it holds the
	    	 // last row's id, or keeps its earlier value when history is empty.
	    	 dict_id = cur.getInt(idColumn); 
    		 names.add(word);
    		 dictids.add(dict_id);
    		 
    	   } while (cur.moveToNext());						
    	}
    	cur.close();
    	namesAA.notifyDataSetChanged();
    	
    	SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		Boolean fullScreen = sharedPreferences.getBoolean("showFullScreen", false);
                
		final WebView webtv = (WebView) findViewById(R.id.hist_webViewHtml);
		// Zoom settings are applied only in reference mode; webviewZoom decides whether the
		// built-in zoom controls appear.
		if (appState.getIsReference()) {
			Boolean webviewZoom = sharedPreferences.getBoolean("webviewZoom", true);
	    	webtv.getSettings().setSupportZoom(true);		    	
			if (webviewZoom) {    
				webtv.getSettings().setBuiltInZoomControls(true);       
			} else{
				webtv.getSettings().setBuiltInZoomControls(false);  
			}
		}
    	
    	String fsize = sharedPreferences.getString("fontsize", "20");
    	// Row text size for MyCustomAdapter.getView.
    	fontSize = Float.valueOf(fsize);
    	    	
		if (fullScreen)
		{
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		else
		{
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
						
   		LinearLayout right_linearlayout= (LinearLayout) findViewById(R.id.hist_rightLinearLayout);	
   		// The side panel is hidden on every resume and a row tap shows it again; the header and
   		// article below are still refreshed from the stored fields.
   		right_linearlayout.setVisibility(View.GONE);
		LinearLayout toplayout = (LinearLayout) findViewById(R.id.hist_topLinearLayout);
		

		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        String theme = sp.getString("listTheme", "2");
        themeid = Integer.valueOf(theme);
        
        
        final TextView wordtextview = (TextView)findViewById(R.id.hist_wordtextView);
		
    			// caseword starts empty, so before any entry is opened the header is empty and
    			// gets the base font size.
    			if (caseword.length()>400) {
    				String cutted_caseword = caseword.substring(0, 400).concat("...");
      			wordtextview.setText(cutted_caseword);
    			} else {
    				wordtextview.setText(caseword);	      			
    			}
         		
         		Float fontSize = Float.valueOf(sharedPreferences.getString("fontsize", "20"));
    			Float headerFontSize;
    			if (caseword.length()>0) {
    				headerFontSize = (1f/Float.valueOf(caseword.length()))*50f*fontSize;
      			} else {
      				headerFontSize = fontSize;
      			}
    			if (headerFontSize>fontSize + 2f) {
    				headerFontSize = fontSize + 2f;
    			}
    			if (headerFontSize<10f) {
    				headerFontSize = 10f;
    			}
    			
				wordtextview.setTextSize(headerFontSize);
				
				// Reloads the article of the stored entry so the WebView matches the current
				// fields.
				readyhtml=appState.prepareArticle(descrhtml,true);
	      		webtv.loadDataWithBaseURL(null, readyhtml, "text/html", "utf-8", "about:blank");
	      		webtv.setBackgroundColor(Color.TRANSPARENT);
	      		
		// Window background, top bar and header color follow the theme values held by the
		// application object.
		this.getWindow().setBackgroundDrawableResource(appState.getBackground());		

		toplayout.setBackgroundResource(appState.getTopBackground());
		
		wordtextview.setTextColor(getResources().getColor(appState.getTextColor()));				
		
		TextView searchtextview = (TextView)findViewById(R.id.hist_wordSrch);
		useEmbeddedFontGlobal = sharedPreferences.getBoolean("useEmbeddedFont", true);
		// The embedded font applies only when useEmbeddedFont is on (default true); the adapter
		// checks the same flag before using embeddedFont.
		if (useEmbeddedFontGlobal) {			
			embeddedFont = appState.getTypeFace();
			searchtextview.setTypeface(embeddedFont);
			wordtextview.setTypeface(embeddedFont);
		}
	}

	@Override
	public void onPause() {
		// Closes the database whenever the activity leaves the foreground; onResume reopens it.
		super.onPause();
		MyApplication appState = ((MyApplication)getApplicationContext());
		appState.getDB().close();
	}
	
	 /**
	  * True only when an active network exists and reports itself both available and connected; no
	  * active network gives false.
	  */
	 public static boolean checkInternetConnection(Context ctx) {
	     // get Connectivity Manager object to check connection
	     ConnectivityManager conMgr =  (ConnectivityManager)ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
	     
	     // Check for network connections
	     if ( conMgr.getActiveNetworkInfo() != null && conMgr.getActiveNetworkInfo().isAvailable() && conMgr.getActiveNetworkInfo().isConnected() ) {
	         return true;
	     } else {
	         return false;
	     }
	 }
	 
	 /**
	  * Gets the shared speech engine, sets a listener that reports only failed playback, then sets
	  * the voice. If the API key is rejected, an error is shown and synthesis keeps its previous
	  * value, null if never set.
	  */
	 private void prepareTTSEngine(String voicetype) {
			try {				
	             synthesis = SpeechSynthesis.getInstance(this);
	         
	             synthesis.setSpeechSynthesisEvent(new SpeechSynthesisEvent() {
	 				public void onPlaySuccessful() {
	 				}
	 				public void onPlayStopped() {
	 				}
	 				public void onPlayStart() {
	 				}
	 				public void onPlayCanceled() {
	 				}
	 				public void onPlayFailed(Exception e) {
	 					Toast.makeText(_context, "Play failed", Toast.LENGTH_LONG).show();
	 				}
	 			});
	         
	         synthesis.setVoiceType(voicetype);

	       } catch (InvalidApiKeyException e) {
	            Toast.makeText(_context, "ERROR: Invalid API key", Toast.LENGTH_LONG).show();
	         
	       }    		
	 }
	 
	 /**
	  * Bridge object exposed to the article page as android. The page calls findword on a WebView
	  * thread rather than the main thread, so the view changes are posted with runOnUiThread; the
	  * word is kept in wordtolocate for the locate button.
	  */
	 private class JsInterface {
		   public void findword(String msg) {
			   wordtolocate = msg;
				runOnUiThread(new Runnable() {
			         @Override
						public void run() {
		            
		            	TextView wordtextview = (TextView)findViewById(R.id.hist_wordSrch);
						wordtextview.setText(wordtolocate);
						
						FrameLayout wordfind = (FrameLayout) findViewById(R.id.hist_wordlocatebar);
						// The locate bar slides down and becomes visible with the tapped word in
						// it.
						Animation slideDown = AnimationUtils.loadAnimation(_context, R.anim.slide_down_in);
						wordfind.startAnimation(slideDown);
						wordfind.setVisibility(View.VISIBLE);
						
		            }
		        });		       
		   }		   
	 }

	 /**
	  * Shows the next history entry in the side panel, wrapping from the last row to the first and
	  * skipping ids above 100000000. Needs a shown entry (prevposition not -1) and at least two
	  * ids below 100000000; otherwise nothing changes.
	  */
	 public void setNextWord() {
		if (!prevposition.equals(-1)) {
			Integer nextposition = prevposition+1;
			// Wraps past the end: with 5 entries, position 4 goes to 0.
			if (prevposition.equals((dictids.size()-1))) {
				nextposition=0;
			}
			FrameLayout wordfind = (FrameLayout) findViewById(R.id.hist_wordlocatebar);
			wordfind.setVisibility(View.GONE);
		
			int cnt=0;
			for(int ind=0; ind < dictids.size(); ind++){
				if ( dictids.get(ind) < 100000000) {
					cnt++;
				}
			}
		
			if (cnt>=2) {
				// skip entries whose id is above 100000000
				while (dictids.get(nextposition) > 100000000 && !prevposition.equals(nextposition)) {
					nextposition = nextposition + 1;
					if (nextposition.equals(dictids.size())) {
						nextposition=0;
					}
				}
				// Coming back to the start means no other entry qualifies, so nothing is shown.
				if (!prevposition.equals(nextposition)) {
					final ListView namesListView = (ListView) findViewById(R.id.hist_listView);
					if (prevposition>=0 && prevposition<namesListView.getCount()) {
						namesListView.setItemChecked(prevposition, false);
					}
					if (nextposition>=0 && nextposition<namesListView.getCount()) {
						namesListView.setItemChecked(nextposition, true);
					}
					// The new position is stored before loading, so the next swipe steps from
					// here.
					dict_id = dictids.get(nextposition);
					prevposition=nextposition;
					MyApplication appState = ((MyApplication)getApplicationContext());
					Cursor cur = appState.getDB().fetchDescrsByQuery(dict_id);
	    		
					if (cur.moveToFirst()) {
					
						int wordColumn = cur.getColumnIndex("word");		    			 
		    			 int casewordColumn = cur.getColumnIndex("caseword");
		    			 int directionColumn = cur.getColumnIndex("direction");
		    			 if (appState.getDB().isEncrypted) {
		    				 int descrColumn = cur.getColumnIndex("descrblob");
		    				 byte [] descrencrypted = cur.getBlob(descrColumn);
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
	    		
					// Each swipe records the reached entry in history, as a tap does; the header,
					// article and buttons below are refreshed exactly as in the row tap handler.
					appState.getDB().SetHistoryItemByQuery(word, caseword, direction, dict_id,appState.getIsReference());
				
					readyhtml=appState.prepareArticle(descrhtml,true);
					final WebView webtv = (WebView) findViewById(R.id.hist_webViewHtml);
					final TextView wordtv = (TextView)findViewById(R.id.hist_wordtextView);
		      		
		      		if (caseword.length()>400) {
		      			String cutted_caseword = caseword.substring(0, 400).concat("...");
		      			wordtv.setText(cutted_caseword);
		      			} else{
		      				wordtv.setText(caseword);	      			
		      			}
		      		
		      		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(_context);
		      		String fsize = sharedPreferences.getString("fontsize", "20");
		      		
		      		Float headerFontSize;
		      		Float dbl_fsize = Float.valueOf(fsize);
		    		if (caseword.length()>0) {
		    			// Same header size formula as the tap handler: base 20 and a 10-character
		    			// word give 100, capped to 22.
		    			headerFontSize = (1f/Float.valueOf(caseword.length()))*50f*dbl_fsize;
		      		} else {
		      			headerFontSize = dbl_fsize;
		      		}
		    		if (headerFontSize>dbl_fsize + 2f) {
		    			headerFontSize = dbl_fsize + 2f;
		    		}
		    		if (headerFontSize<10f) {
		    			headerFontSize = 10f;
		    		}	    		
		    		wordtv.setTextSize(headerFontSize);
					
					webtv.loadDataWithBaseURL(null, readyhtml, "text/html", "utf-8", "about:blank");
					webtv.setBackgroundColor(Color.TRANSPARENT);
				   		
					Button addfavbutton = (Button) findViewById(R.id.hist_AddFavButton);
				   	addfavbutton.setVisibility(View.VISIBLE);
				   	Button fullscreenbutton = (Button) findViewById(R.id.hist_FullScreenButton);
				   	fullscreenbutton.setVisibility(View.VISIBLE);
				   		
				   	Boolean isinfav = appState.getDB().IsInFavorites(dict_id);
					if (isinfav.equals(true)) {
						addfavbutton.setBackgroundResource(R.drawable.favorites);
					} else{
						addfavbutton.setBackgroundResource(R.drawable.favoritesgrey);
					}
				
					String voicetype = appState.getVoiceType(direction);
					Button speechbutton = (Button) findViewById(R.id.hist_SpeechButton);
				   	if (voicetype.equals("none")) {
				   		speechbutton.setVisibility(View.GONE);
					} else{
						speechbutton.setVisibility(View.VISIBLE);
					}
				}
			}
		}
	 }
	 
	 /**
	  * Mirror of setNextWord going backwards: position 0 wraps to the last row, and the skipping
	  * loop steps down, wrapping from -1 to the last index.
	  */
	 public void setPrevWord(){
		if (!prevposition.equals(-1)) {
			Integer nextposition = prevposition-1;
			if (prevposition.equals(0)) {
				nextposition=dictids.size()-1;
			}
			FrameLayout wordfind = (FrameLayout) findViewById(R.id.hist_wordlocatebar);
			wordfind.setVisibility(View.GONE);
		
			int cnt=0;
			for(int ind=0; ind < dictids.size(); ind++){
				if ( dictids.get(ind) < 100000000) {
					cnt++;
				}
			}
		
			if (cnt>=2) {
				// skip entries whose id is above 100000000
				while (dictids.get(nextposition)  > 100000000 && !prevposition.equals(nextposition)) {
					nextposition = nextposition - 1;
					if (nextposition.equals(-1)) {
						nextposition=dictids.size()-1;
					}
				}
				if (!prevposition.equals(nextposition)) {
					final ListView namesListView = (ListView) findViewById(R.id.hist_listView);
					if (prevposition>=0 && prevposition<namesListView.getCount()) {
						namesListView.setItemChecked(prevposition, false);
					}
					if (nextposition>=0 && nextposition<namesListView.getCount()) {
						namesListView.setItemChecked(nextposition, true);
					}
					dict_id = dictids.get(nextposition);
					prevposition=nextposition;
					MyApplication appState = ((MyApplication)getApplicationContext());
					Cursor cur = appState.getDB().fetchDescrsByQuery(dict_id);
	    		
					if (cur.moveToFirst()) {
						int wordColumn = cur.getColumnIndex("word");		    			 
		    			 int casewordColumn = cur.getColumnIndex("caseword");
		    			 int directionColumn = cur.getColumnIndex("direction");
		    			 if (appState.getDB().isEncrypted) {
		    				 int descrColumn = cur.getColumnIndex("descrblob");
		    				 byte [] descrencrypted = cur.getBlob(descrColumn);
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
	    		
					// The reached entry is recorded in history before the article is displayed.
					appState.getDB().SetHistoryItemByQuery(word, caseword, direction, dict_id,appState.getIsReference());
				
					readyhtml=appState.prepareArticle(descrhtml,true);
					final WebView webtv = (WebView) findViewById(R.id.hist_webViewHtml);
					final TextView wordtv = (TextView)findViewById(R.id.hist_wordtextView);
		      		
		      		if (caseword.length()>400) {
		      			String cutted_caseword = caseword.substring(0, 400).concat("...");
		      			wordtv.setText(cutted_caseword);
		      			} else{
		      				wordtv.setText(caseword);	      			
		      			}
		      		
		      		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(_context);
		      		String fsize = sharedPreferences.getString("fontsize", "20");
		      		
		      		Float headerFontSize;
		      		Float dbl_fsize = Float.valueOf(fsize);
		    		if (caseword.length()>0) {
		    			headerFontSize = (1f/Float.valueOf(caseword.length()))*50f*dbl_fsize;
		      		} else {
		      			headerFontSize = dbl_fsize;
		      		}
		    		if (headerFontSize>dbl_fsize + 2f) {
		    			headerFontSize = dbl_fsize + 2f;
		    		}
		    		if (headerFontSize<10f) {
		    			headerFontSize = 10f;
		    		}	    		
		    		wordtv.setTextSize(headerFontSize);
					
					webtv.loadDataWithBaseURL(null, readyhtml, "text/html", "utf-8", "about:blank");
					webtv.setBackgroundColor(Color.TRANSPARENT);
				   		
					Button addfavbutton = (Button) findViewById(R.id.hist_AddFavButton);
				   	addfavbutton.setVisibility(View.VISIBLE);
				   	Button fullscreenbutton = (Button) findViewById(R.id.hist_FullScreenButton);
				   	fullscreenbutton.setVisibility(View.VISIBLE);
				   		
				   	Boolean isinfav = appState.getDB().IsInFavorites(dict_id);
					if (isinfav.equals(true)) {
						addfavbutton.setBackgroundResource(R.drawable.favorites);
					} else{
						addfavbutton.setBackgroundResource(R.drawable.favoritesgrey);
					}
				
					String voicetype = appState.getVoiceType(direction);
					Button speechbutton = (Button) findViewById(R.id.hist_SpeechButton);
				   	if (voicetype.equals("none")) {
				   		speechbutton.setVisibility(View.GONE);
				   	} else{
				   		speechbutton.setVisibility(View.VISIBLE);
					}
				}
			}
		}	
	 }
	 
	/**
	 * Draws each history row with the current font size, padding, typeface and theme colors; the
	 * checked row gets the theme's selected background.
	 */
	public class MyCustomAdapter extends ArrayAdapter<String> {
	  
		  public MyCustomAdapter(Context context, int textViewResourceId, ArrayList<String> names) {
		   super(context, textViewResourceId, names);
		  }
		 
		  @Override
		  public View getView(int position, View convertView, ViewGroup parent) {		   
		   LayoutInflater inflater = getLayoutInflater();
		   // A new row view is inflated on every call; convertView is not reused.
		   View row = inflater.inflate(R.layout.row, parent, false);
		   
		   TextView label=(TextView)row.findViewById(R.id.row_rowlabel);	   
		   // Reads the label from the activity's names list, the same list the adapter was built
		   // on.
		   label.setText(names.get(position));
		   label.setTextSize(fontSize);
		   // Padding is half the font size, truncated: size 20 gives 10, size 15 gives 7.
		   Integer padding = (int) (fontSize/2);
		   label.setPadding(padding, padding, padding, padding);
		   
	       if (useEmbeddedFontGlobal) {
	    		label.setTypeface(embeddedFont);

	    	}		       
		   final ListView namesListView = (ListView) findViewById(R.id.hist_listView);
		   
		   // The selected background appears only on the list view's checked row, which row taps
		   // and swipes set through setItemChecked.
		   if (namesListView.getCheckedItemPosition()==position) {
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
		   
		   // Text color follows the same theme number as the selected background.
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
	
	/**
	 * Click handler for the layouts registered with this in onCreate; it does nothing, and the
	 * three buttons use their own listeners instead.
	 */
	@Override
	public void onClick(View arg0) {
		
	}
	
/**
 * Chooses the ad setup by the isfree string resource: the value false takes the paid path,
 * anything else the free one. Runs from onCreate after ads.create.
 */
public void PayedAndFreeWorkout() {
	LinearLayout parent = (LinearLayout)findViewById(R.id.hist_AdParentLinearLayout);
	LinearLayout offerFullLayout = (LinearLayout)findViewById(R.id.hist_bannerOfferFull);
	if (getString(R.string.isfree).equals("false")) {				
		ads.paidApp(parent, offerFullLayout, this);
	} else {		
		ads.freeApp(parent, offerFullLayout, this);
	}
}
}
