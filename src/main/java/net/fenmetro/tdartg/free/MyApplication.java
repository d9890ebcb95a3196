/*
 * Holds process-wide state for a dictionary app and turns stored article markup into themed HTML
 * pages. It owns one DataBaseHelper that screens reach through getDB. onResume reopens the helper,
 * and when it cannot be opened it sends the user to DBCopyActivity. A numeric "listTheme"
 * preference, default "2" with values 1 to 8, drives every color and drawable lookup.
 * prepareArticle uses the same preference to rewrite article marker tags into font tags, and may
 * then wrap words in clickable spans. A pending search word is passed from setWordToLocate to
 * getWordToLocate, while small fields carry the parent id, dictionary id list and list position
 * between screens.
 */
package net.fenmetro.tdartg.free;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Build;
import android.preference.PreferenceManager;

import com.millennialmedia.android.MMSDK;

import java.util.ArrayList;

/**
 * Application subclass whose fields act as state shared by all screens; Android creates one
 * instance per process before any activity runs.
 */
public class MyApplication extends Application {
	/**
	 * Helper returned by getDB to every caller; onResume replaces it with a new instance when it
	 * finds the current one closed.
	 */
	DataBaseHelper db;
	/**
	 * Search text saved when setWordToLocate finds no entry; getWordToLocate consumes and empties
	 * it once, and haveWordToLocate only tests it.
	 */
	String wordToLocate = "";
	Integer parent_id = 0;
	Boolean updaterequired = false;
	/**
	 * Set by setDictIDs and null until then, so getDictIDAtPos and getDictIDCount must not run
	 * before it is set.
	 */
	ArrayList<Integer> dictids;
	/**
	 * Cached answer of hasExtRefSearchTables: -1 means not yet checked, 1 means present, 0 means
	 * absent.
	 */
	Integer hasextrefsrch = -1;
	/**
	 * Set in onCreate from a string resource; while true, prepareArticle builds no word spans and
	 * getVoiceType returns "none".
	 */
	Boolean isreference;
	Integer listposition = -1;
	
	public void onCreate() {
		super.onCreate();
		// Library setup and helper creation happen here, before any activity exists to call getDB.
		MMSDK.initialize(this);
		db = new DataBaseHelper(this);
		// default values
		wordToLocate = "";
		parent_id = 0;
		// Only the exact resource text "true" makes this a reference build; any other text,
		// including another letter case, gives false.
		if (getString(R.string.isreference).equals("true")) {isreference = true;} else {isreference = false;}
	};
	
	public void onTerminate () {
		super.onTerminate();
		if (db.isOpened()) db.close();
	}
	
	public void onLowMemory() {
		super.onLowMemory();
		// Low memory closes the database; later users depend on onResume seeing it closed and
		// opening a fresh helper.
		if (db.isOpened()) db.close();
	}
	
	public DataBaseHelper getDB() {
		return db;
	};
	
	/**
	 * Application has no such lifecycle callback, so this runs only when screens call it; it
	 * resets parent_id to 0 and, if the helper is closed, builds a new helper and opens the
	 * database.
	 */
	public void onResume() {
		parent_id = 0;
		//check if database is ok and open it
		if (!db.isOpened()) {
			try {
				db = new DataBaseHelper(this);
				// An exception while opening, or a helper that still reports closed afterwards,
				// both lead to the copy screen.
				db.openDataBase();
			} catch (Exception ex) {
				Intent myIntent = new Intent(getBaseContext(), DBCopyActivity.class);
				// Starting an activity from the application context needs FLAG_ACTIVITY_NEW_TASK
				// because there is no calling activity task to join.
				myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    			startActivity(myIntent);
    			// Returning here keeps the closed check below from starting the copy screen a
    			// second time.
    			return;
			}
			if (!db.isOpened()) {
				Intent myIntent = new Intent(getBaseContext(), DBCopyActivity.class);
				myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(myIntent);
			}
		}
	}
	
	/**
	 * Builds a complete HTML page from an article fragment. Theme colors and font come from
	 * preferences, marker tags become font tags, and word spans are added only when
	 * javascriptsForWords is true, contextWordSearch is on and this is not a reference build.
	 */
	public String prepareArticle(String html, Boolean javascriptsForWords) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		final String theme = prefs.getString("listTheme", "2");
		// Integer.valueOf throws NumberFormatException for non-numeric preference text; a theme id
		// outside 1 to 8 keeps the "#000000" defaults below and leaves marker tags uncolored.
		int themeid = 	Integer.valueOf(theme);
		String textcolor = "#000000";
		String bgcolor = "#000000";
		// The font size is the preference minus 6, printed by Float.toString, so the default "20"
		// becomes "14.0" and the CSS reads 14.0pt.
		final Float fontSizeFloat = Float.valueOf(prefs.getString("fontsize", "20")) - 6;
		final String fontsize = fontSizeFloat.toString();
		switch (themeid) {
			case 1: textcolor = this.getString(R.string.blackdescr);break;
			case 2: textcolor = this.getString(R.string.bluedescr);break;
			case 3: textcolor = this.getString(R.string.greendescr);break;
			case 4: textcolor = this.getString(R.string.greydescr);break;
			case 5: textcolor = this.getString(R.string.orangedescr);break;
			case 6: textcolor = this.getString(R.string.pinkdescr);break;
			case 7: textcolor = this.getString(R.string.purpledescr);break;
			case 8: textcolor = this.getString(R.string.whitedescr);break;
		}
		switch (themeid) {
			case 1: bgcolor = this.getString(R.string.blackbg);break;
			case 2: bgcolor = this.getString(R.string.bluebg);break;
			case 3: bgcolor = this.getString(R.string.greenbg);break;
			case 4: bgcolor = this.getString(R.string.greybg);break;
			case 5: bgcolor = this.getString(R.string.orangebg);break;
			case 6: bgcolor = this.getString(R.string.pinkbg);break;
			case 7: bgcolor = this.getString(R.string.purplebg);break;
			case 8: bgcolor = this.getString(R.string.whitebg);break;
		}
		Boolean useembeddedfont = false;
		// The resource only picks the default used when the preference is unset; the resolved
		// value is then committed, so the preference holds an explicit value from this call on.
		if (getString(R.string.usedefaultembeddedfont).equals("true")) { 
			useembeddedfont =  prefs.getBoolean("useEmbeddedFont", true);
    	} else {
    		useembeddedfont = prefs.getBoolean("useEmbeddedFont", false);
    	}
		SharedPreferences.Editor edit = prefs.edit();
		edit.putBoolean("useEmbeddedFont", useembeddedfont);
		edit.commit();
		String head;
		if (useembeddedfont) {
			// The @font-face rule loads code2000.ttf from the app's files directory, unlike
			// getTypeFace, which reads a font of the same name from assets.
			head = "<head><style>" + 
			"@font-face {font-family: 'Code2000';" +
				  "src: url('file://" +
				getApplicationContext().getFilesDir().getAbsolutePath()
				+ "/code2000.ttf');" +
			        "}" +
			          "body {" +
			        		  " font-family: 'Code2000';" +
			          		  " color:"+textcolor+";"+
			          		  " font-size: " + fontsize +"pt; }" +
			          "</style></head>";
		} else {
			head = "<head><style>" +
			          "body {" +
			          		  " color:"+textcolor+";"+
			          		  " font-size: " + fontsize +"pt; }" +
			          "</style></head>";
		}
		// Image paths in articles are rebased on the folder stored in the dbpath preference.
		final String myPath = prefs.getString("dbpath", "");
		
		// The regexes run in order: "%%IMAGESFOLDER%%\" becomes a file URL. A lowercase word in
		// braces such as "{n}" gets <b1>. A number, a dot and whitespace at the start or right
		// after '>', such as "2. ", also gets <b1>, while "3) " gets <b2>. A single lowercase
		// letter before ") " after the start, a space or '>' gets <b3>, so " a) " becomes "
		// <b3>a)</b3> ". These markers must be in place before the switch below turns them into
		// colored font tags.
		String s = html.replaceAll("(\\%\\%IMAGESFOLDER\\%\\%\\\\)", "file://"+myPath+"/images/").
			replaceAll("(\\{[a-z]+\\})","<b1>$1</b1>").
			replaceAll("([>]|^)([0-9]+[\\.][\\s])", "$1<b1>$2</b1>").
			replaceAll("([>]|^)([0-9]+[\\)][\\s])", "$1<b2>$2</b2>").
			replaceAll("([\\s]|[>]|^)([a-z])[\\)] ", "$1<b3>$2)</b3> ");
		// Each theme case maps the same markers to that theme's colors. <t> and <tr> become
		// bracketed text in the synonym color, and </tr> also adds a line break. synonims, num,
		// descr, sppart and b1 to b4 become font tags, and #tavtrn and #tavsp become the synonym
		// and sppart colors.
		switch (themeid) {
		case 1: s = s.replaceAll("<t>", "<font color="+this.getText(R.string.blacksynonim)+">[").
				replaceAll("</t>","]</font>").
				replaceAll("<tr>", "<font color="+this.getText(R.string.blacksynonim)+">[").
				replaceAll("</tr>","]</font><br />").
				replaceAll("<synonims>", "<font color="+this.getText(R.string.blacksynonim)+">").
				replaceAll("</synonims>", "</font>").
				replaceAll("<num>", "<font color="+this.getText(R.string.blacknum)+">").
				replaceAll("</num>", "</font>").
				replaceAll("<descr>", "<font color="+this.getText(R.string.blackdescr)+">").
				replaceAll("</descr>", "</font>").
				replaceAll("<sppart>", "<font color="+this.getText(R.string.blacksppart)+">").
				replaceAll("</sppart>", "</font>").
				replaceAll("<b1>", "<font color="+this.getText(R.string.blackb1)+">").
				replaceAll("</b1>", "</font>").
				replaceAll("<b2>", "<font color="+this.getText(R.string.blackb2)+">").
				replaceAll("</b2>", "</font>").
				replaceAll("<b3>", "<font color="+this.getText(R.string.blackb3)+">").
				replaceAll("</b3>", "</font>").
				replaceAll("<b4>", "<font color="+this.getText(R.string.blackb4)+">").
				replaceAll("</b4>", "</font>").
				replaceAll("#tavtrn", (String)this.getText(R.string.blacksynonim)).
				replaceAll("#tavsp", (String)this.getText(R.string.blacksppart));
		case 2: s = s.replaceAll("<t>", "<font color="+this.getText(R.string.bluesynonim)+">[").
				replaceAll("</t>","]</font>").
				replaceAll("<tr>", "<font color="+this.getText(R.string.bluesynonim)+">[").
				replaceAll("</tr>","]</font><br />").
				replaceAll("<synonims>", "<font color="+this.getText(R.string.bluesynonim)+">").
				replaceAll("</synonims>", "</font>").
				replaceAll("<num>", "<font color="+this.getText(R.string.bluenum)+">").
				replaceAll("</num>", "</font>").
				replaceAll("<descr>", "<font color="+this.getText(R.string.bluedescr)+">").
				replaceAll("</descr>", "</font>").
				replaceAll("<sppart>", "<font color="+this.getText(R.string.bluesppart)+">").
				replaceAll("</sppart>", "</font>").
				replaceAll("<b1>", "<font color="+this.getText(R.string.blueb1)+">").
				replaceAll("</b1>", "</font>").
				replaceAll("<b2>", "<font color="+this.getText(R.string.blueb2)+">").
				replaceAll("</b2>", "</font>").
				replaceAll("<b3>", "<font color="+this.getText(R.string.blueb3)+">").
				replaceAll("</b3>", "</font>").
				replaceAll("<b4>", "<font color="+this.getText(R.string.blueb4)+">").
				replaceAll("</b4>", "</font>").
				replaceAll("#tavtrn", (String)this.getText(R.string.bluesynonim)).
				replaceAll("#tavsp", (String)this.getText(R.string.bluesppart));
		case 3: s = s.replaceAll("<t>", "<font color="+this.getText(R.string.greensynonim)+">[").
				replaceAll("</t>","]</font>").
				replaceAll("<tr>", "<font color="+this.getText(R.string.greensynonim)+">[").
				replaceAll("</tr>","]</font><br />").
				replaceAll("<synonims>", "<font color="+this.getText(R.string.greensynonim)+">").
				replaceAll("</synonims>", "</font>").
				replaceAll("<num>", "<font color="+this.getText(R.string.greennum)+">").
				replaceAll("</num>", "</font>").
				replaceAll("<descr>", "<font color="+this.getText(R.string.greendescr)+">").
				replaceAll("</descr>", "</font>").
				replaceAll("<sppart>", "<font color="+this.getText(R.string.greensppart)+">").
				replaceAll("</sppart>", "</font>").
				replaceAll("<b1>", "<font color="+this.getText(R.string.greenb1)+">").
				replaceAll("</b1>", "</font>").
				replaceAll("<b2>", "<font color="+this.getText(R.string.greenb2)+">").
				replaceAll("</b2>", "</font>").
				replaceAll("<b3>", "<font color="+this.getText(R.string.greenb3)+">").
				replaceAll("</b3>", "</font>").
				replaceAll("<b4>", "<font color="+this.getText(R.string.greenb4)+">").
				replaceAll("</b4>", "</font>").
				replaceAll("#tavtrn", (String)this.getText(R.string.greensynonim)).
				replaceAll("#tavsp", (String)this.getText(R.string.greensppart));
		case 4: s = s.replaceAll("<t>", "<font color="+this.getText(R.string.greysynonim)+">[").
				replaceAll("</t>","]</font>").
				replaceAll("<tr>", "<font color="+this.getText(R.string.greysynonim)+">[").
				replaceAll("</tr>","]</font><br />").
				replaceAll("<synonims>", "<font color="+this.getText(R.string.greysynonim)+">").
				replaceAll("</synonims>", "</font>").
				replaceAll("<num>", "<font color="+this.getText(R.string.greynum)+">").
				replaceAll("</num>", "</font>").
				replaceAll("<descr>", "<font color="+this.getText(R.string.greydescr)+">").
				replaceAll("</descr>", "</font>").
				replaceAll("<sppart>", "<font color="+this.getText(R.string.greysppart)+">").
				replaceAll("</sppart>", "</font>").
				replaceAll("<b1>", "<font color="+this.getText(R.string.greyb1)+">").
				replaceAll("</b1>", "</font>").
				replaceAll("<b2>", "<font color="+this.getText(R.string.greyb2)+">").
				replaceAll("</b2>", "</font>").
				replaceAll("<b3>", "<font color="+this.getText(R.string.greyb3)+">").
				replaceAll("</b3>", "</font>").
				replaceAll("<b4>", "<font color="+this.getText(R.string.greyb4)+">").
				replaceAll("</b4>", "</font>").
				replaceAll("#tavtrn", (String)this.getText(R.string.greysynonim)).
				replaceAll("#tavsp", (String)this.getText(R.string.greysppart));
		case 5: s = s.replaceAll("<t>", "<font color="+this.getText(R.string.orangesynonim)+">[").
				replaceAll("</t>","]</font>").
				replaceAll("<tr>", "<font color="+this.getText(R.string.orangesynonim)+">[").
				replaceAll("</tr>","]</font><br />").
				replaceAll("<synonims>", "<font color="+this.getText(R.string.orangesynonim)+">").
				replaceAll("</synonims>", "</font>").
				replaceAll("<num>", "<font color="+this.getText(R.string.orangenum)+">").
				replaceAll("</num>", "</font>").
				replaceAll("<descr>", "<font color="+this.getText(R.string.orangedescr)+">").
				replaceAll("</descr>", "</font>").
				replaceAll("<sppart>", "<font color="+this.getText(R.string.orangesppart)+">").
				replaceAll("</sppart>", "</font>").
				replaceAll("<b1>", "<font color="+this.getText(R.string.orangeb1)+">").
				replaceAll("</b1>", "</font>").
				replaceAll("<b2>", "<font color="+this.getText(R.string.orangeb2)+">").
				replaceAll("</b2>", "</font>").
				replaceAll("<b3>", "<font color="+this.getText(R.string.orangeb3)+">").
				replaceAll("</b3>", "</font>").
				replaceAll("<b4>", "<font color="+this.getText(R.string.orangeb4)+">").
				replaceAll("</b4>", "</font>").
				replaceAll("#tavtrn", (String)this.getText(R.string.orangesynonim)).
				replaceAll("#tavsp", (String)this.getText(R.string.orangesppart));
		case 6: s = s.replaceAll("<t>", "<font color="+this.getText(R.string.pinksynonim)+">[").
				replaceAll("</t>","]</font>").
				replaceAll("<tr>", "<font color="+this.getText(R.string.pinksynonim)+">[").
				replaceAll("</tr>","]</font><br />").
				replaceAll("<synonims>", "<font color="+this.getText(R.string.pinksynonim)+">").
				replaceAll("</synonims>", "</font>").
				replaceAll("<num>", "<font color="+this.getText(R.string.pinknum)+">").
				replaceAll("</num>", "</font>").
				replaceAll("<descr>", "<font color="+this.getText(R.string.pinkdescr)+">").
				replaceAll("</descr>", "</font>").
				replaceAll("<sppart>", "<font color="+this.getText(R.string.pinksppart)+">").
				replaceAll("</sppart>", "</font>").
				replaceAll("<b1>", "<font color="+this.getText(R.string.pinkb1)+">").
				replaceAll("</b1>", "</font>").
				replaceAll("<b2>", "<font color="+this.getText(R.string.pinkb2)+">").
				replaceAll("</b2>", "</font>").
				replaceAll("<b3>", "<font color="+this.getText(R.string.pinkb3)+">").
				replaceAll("</b3>", "</font>").
				replaceAll("<b4>", "<font color="+this.getText(R.string.pinkb4)+">").
				replaceAll("</b4>", "</font>").
				replaceAll("#tavtrn", (String)this.getText(R.string.pinksynonim)).
				replaceAll("#tavsp", (String)this.getText(R.string.pinksppart));
		case 7: s = s.replaceAll("<t>", "<font color="+this.getText(R.string.purplesynonim)+">[").
				replaceAll("</t>","]</font>").
				replaceAll("<tr>", "<font color="+this.getText(R.string.purplesynonim)+">[").
				replaceAll("</tr>","]</font><br />").
				replaceAll("<synonims>", "<font color="+this.getText(R.string.purplesynonim)+">").
				replaceAll("</synonims>", "</font>").
				replaceAll("<num>", "<font color="+this.getText(R.string.purplenum)+">").
				replaceAll("</num>", "</font>").
				replaceAll("<descr>", "<font color="+this.getText(R.string.purpledescr)+">").
				replaceAll("</descr>", "</font>").
				replaceAll("<sppart>", "<font color="+this.getText(R.string.purplesppart)+">").
				replaceAll("</sppart>", "</font>").
				replaceAll("<b1>", "<font color="+this.getText(R.string.purpleb1)+">").
				replaceAll("</b1>", "</font>").
				replaceAll("<b2>", "<font color="+this.getText(R.string.purpleb2)+">").
				replaceAll("</b2>", "</font>").
				replaceAll("<b3>", "<font color="+this.getText(R.string.purpleb3)+">").
				replaceAll("</b3>", "</font>").
				replaceAll("<b4>", "<font color="+this.getText(R.string.purpleb4)+">").
				replaceAll("</b4>", "</font>").
				replaceAll("#tavtrn", (String)this.getText(R.string.purplesynonim)).
				replaceAll("#tavsp", (String)this.getText(R.string.purplesppart));
		case 8: s = s.replaceAll("<t>", "<font color="+this.getText(R.string.whitesynonim)+">[").
				replaceAll("</t>","]</font>").
				replaceAll("<tr>", "<font color="+this.getText(R.string.whitesynonim)+">[").
				replaceAll("</tr>","]</font><br />").
				replaceAll("<synonims>", "<font color="+this.getText(R.string.whitesynonim)+">").
				replaceAll("</synonims>", "</font>").
				replaceAll("<num>", "<font color="+this.getText(R.string.whitenum)+">").
				replaceAll("</num>", "</font>").
				replaceAll("<descr>", "<font color="+this.getText(R.string.whitedescr)+">").
				replaceAll("</descr>", "</font>").
				replaceAll("<sppart>", "<font color="+this.getText(R.string.whitesppart)+">").
				replaceAll("</sppart>", "</font>").
				replaceAll("<b1>", "<font color="+this.getText(R.string.whiteb1)+">").
				replaceAll("</b1>", "</font>").
				replaceAll("<b2>", "<font color="+this.getText(R.string.whiteb2)+">").
				replaceAll("</b2>", "</font>").
				replaceAll("<b3>", "<font color="+this.getText(R.string.whiteb3)+">").
				replaceAll("</b3>", "</font>").
				replaceAll("<b4>", "<font color="+this.getText(R.string.whiteb4)+">").
				replaceAll("</b4>", "</font>").
				replaceAll("#tavtrn", (String)this.getText(R.string.whitesynonim)).
				replaceAll("#tavsp", (String)this.getText(R.string.whitesppart));
		}
		// Words are wrapped only when all three conditions hold; the contextWordSearch preference
		// defaults to on.
		if ((prefs.getBoolean("contextWordSearch", true)) &&
			(javascriptsForWords) && (!isreference)) {s = BuildJavascriptsForWords(s);}
		// Builds whose linktofull resource contains either marker text get an attribution
		// paragraph appended after the article.
		if ((this.getString(R.string.linktofull).contains("caloriesrus")) || (this.getString(R.string.linktofull).contains("dobavkirus"))) {
			s = s.concat("<p>"+this.getString(R.string.calorizator)+"<a href=\"http://www.calorizator.ru\" style=\"color: #fc9500;\">Calorizator.ru</a></p><br>");
		}
		// From API level 15 on, the theme background color is set on the body; older versions get
		// a transparent body instead.
		return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)? "<html>"+head+"<body bgcolor=\""+bgcolor +"\">"+ s + "</body></html>": 
			"<html>"+head+ "<body bgcolor=\"transparent\" style=\"background-color:transparent;\">" + s +"</body></html>";
	}
	
	/**
	 * Returns the main background drawable for the current theme, using the _ics variants from
	 * Android 4.0 on; an unknown theme id gives 0, which is not a valid resource id.
	 */
	public int getBackground() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		final String theme = prefs.getString("listTheme", "2");
		int themeid = 	Integer.valueOf(theme);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
	    	  switch (themeid) {
	    	  	case 1: return R.drawable.mainbg_black_ics;
	    	  	case 2: return R.drawable.mainbg_blue_ics;
	    	  	case 3: return R.drawable.mainbg_green_ics;
	    	  	case 4: return R.drawable.mainbg_grey_ics;
	    	  	case 5: return R.drawable.mainbg_orange_ics;
	    	  	case 6: return R.drawable.mainbg_pink_ics;
	    	  	case 7: return R.drawable.mainbg_purple_ics;
	    	  	case 8: return R.drawable.mainbg_white_ics;
	    	  }
	      } else {
	    	  switch (themeid) {
	    	  case 1: return R.drawable.mainbg_black;
	    	  case 2: return R.drawable.mainbg_blue;
	    	  case 3: return R.drawable.mainbg_green;
	    	  case 4: return R.drawable.mainbg_grey;
	    	  case 5: return R.drawable.mainbg_orange;
	    	  case 6: return R.drawable.mainbg_pink;
	    	  case 7: return R.drawable.mainbg_purple;
	    	  case 8: return R.drawable.mainbg_white;
	    	  }
	      }
		return 0;
	}
	
	/**
	 * Like the other theme lookups, this reads listTheme (default "2"), parses it and returns a
	 * resource id, or 0 outside 1 to 8; it returns an id, so callers must resolve the actual color
	 * through Resources.
	 */
	public int getTextColor() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		final String theme = prefs.getString("listTheme", "2");
		int themeid = 	Integer.valueOf(theme);
		switch (themeid) {
  	  		case 1: return R.color.blackword;
  	  		case 2: return R.color.blueword;
  	  		case 3: return R.color.greenword;
  	  		case 4: return R.color.greyword;
  	  		case 5: return R.color.orangeword;
  	  		case 6: return R.color.pinkword;
  	  		case 7: return R.color.purpleword;
  	  		case 8: return R.color.whiteword;
		}
		return 0;
	}
	
	public int getTopBackground() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		final String theme = prefs.getString("listTheme", "2");
		int themeid = 	Integer.valueOf(theme);
		switch (themeid) {
  	  		case 1: return R.drawable.topbg_black;
  	  		case 2: return R.drawable.topbg_blue;
  	  		case 3: return R.drawable.topbg_green;
  	  		case 4: return R.drawable.topbg_grey;
  	  		case 5: return R.drawable.topbg_orange;
  	  		case 6: return R.drawable.topbg_pink;
  	  		case 7: return R.drawable.topbg_purple;
  	  		case 8: return R.drawable.topbg_white;
		}
		return 0;
	}
	
	/**
	 * Same mapping as getTopBackground, but it picks the _180 drawable set.
	 */
	public int getTopBackground2() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		final String theme = prefs.getString("listTheme", "2");
		int themeid = 	Integer.valueOf(theme);
		switch (themeid) {
  	  		case 1: return R.drawable.topbg_black_180;
  	  		case 2: return R.drawable.topbg_blue_180;
  	  		case 3: return R.drawable.topbg_green_180;
  	  		case 4: return R.drawable.topbg_grey_180;
  	  		case 5: return R.drawable.topbg_orange_180;
  	  		case 6: return R.drawable.topbg_pink_180;
  	  		case 7: return R.drawable.topbg_purple_180;
  	  		case 8: return R.drawable.topbg_white_180;
		}
		return 0;
	}
	
	public int getButtonColor() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		final String theme = prefs.getString("listTheme", "2");
		int themeid = 	Integer.valueOf(theme);
		switch (themeid) {
  	  		case 1: return R.color.blackbutton; 
  	  		case 2: return R.color.bluebutton;  
  	  		case 3: return R.color.greenbutton; 
  	  		case 4: return R.color.greybutton; 
  	  		case 5: return R.color.orangebutton; 
  	  		case 6: return R.color.pinkbutton; 
  	  		case 7: return R.color.purplebutton; 
  	  		case 8: return R.color.whitebutton; 
		}
		return 0;
	}
	
	/**
	 * Returns the longest prefix of the pending word that fetchWordsByQuery finds, trimming one
	 * character from the end per miss. For example, a pending "houses" with no rows while "house"
	 * has rows returns "house". An empty or all-space pending word, a null cursor, or shrinking to
	 * nothing gives "".
	 */
	public String getWordToLocate() {
		String retval;
		if (wordToLocate.equals("")) {return "";}
		// The pending word is cleared before searching, so a second call returns "" even when this
		// one found nothing.
		retval = wordToLocate; wordToLocate="";
		String trimmedStr = retval.trim();
		if (trimmedStr.length() < 1) {return "";}
		//fetch until found or till exhaust
		Cursor cur  = getDB().fetchWordsByQuery(trimmedStr, 0);
		if (cur == null) {return ""; } else {
			// Each miss closes the old cursor before the next query, so only one cursor is open at
			// a time, and the loop exits with the matching cursor still open for the close below.
			do { if (!cur.moveToFirst()) {
					if (trimmedStr.length() > 0) { trimmedStr = trimmedStr.substring(0, trimmedStr.length() - 1); } else {break; }  
					cur.close();
					cur = getDB().fetchWordsByQuery(trimmedStr, 0);
					if (cur == null) {return "";}
					if (trimmedStr.length() < 1) {cur.close(); return "";}
				}
				else {break;}
			} while  (true);
		}
		cur.close();
		return trimmedStr;
	}
	
	/**
	 * Description color resource for the current theme, or 0 when the theme id is outside 1 to 8.
	 */
	public int getDescrColor() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		final String theme = prefs.getString("listTheme", "2");
		int themeid = 	Integer.valueOf(theme);
		switch (themeid) {
		case 1: return R.color.blackdescr; 
		case 2: return R.color.bluedescr;  
		case 3: return R.color.greendescr; 
		case 4: return R.color.greydescr; 
		case 5: return R.color.orangedescr; 
		case 6: return R.color.pinkdescr; 
		case 7: return R.color.purpledescr; 
		case 8: return R.color.whitedescr; 
		}
		return 0;
	}
	
	public boolean haveWordToLocate() {
		return !wordToLocate.equals("");
	}

	/**
	 * Looks up the trimmed text through fetchDescrsByQueryNonCase and returns the first row as a
	 * Word, clearing any pending word. With no row or a null cursor it returns null and keeps the
	 * trimmed text pending for getWordToLocate. Blank input returns null and clears the pending
	 * word.
	 */
	public Word setWordToLocate(String _word) {
		Word retval;
		String trimmedStr = _word.trim();
		if (trimmedStr.length() >= 1) {
			Cursor cur  = getDB().fetchDescrsByQueryNonCase(trimmedStr);
			if (cur != null) {
				// requesting list of searched words
				if (cur.moveToFirst()) {
					int wordColumn = cur.getColumnIndex("word"); 	// get the idx of word column
					int casewordColumn = cur.getColumnIndex("caseword");
					int idColumn = cur.getColumnIndex("_id"); // get the idx of id column
					int directionColumn = cur.getColumnIndex("direction");
					int descrColumn;
					String descrhtml;
					// Encrypted databases keep the article as a blob in descrblob, which Decrypter
					// turns into HTML; plain databases keep it as text in descr.
					if (getDB().isEncrypted) {
						descrColumn = cur.getColumnIndex("descrblob"); // get the idx of descr column
						byte[] descrencrypted = cur.getBlob(descrColumn);
			    		Decrypter decrypter = new Decrypter();
			    		descrhtml = decrypter.decrypt(descrencrypted);
					} else {
						descrColumn = cur.getColumnIndex("descr"); // get the idx of descr column
						descrhtml = cur.getString(descrColumn);
					}
					// Only the first row is read; any further matches are ignored.
					final String wrd = cur.getString(wordColumn);
					final String dbcaseword = cur.getString(casewordColumn);
					final Integer direction = cur.getInt(directionColumn);
					final Integer dict_id = cur.getInt(idColumn);
					wordToLocate = "";
					retval = new Word(wrd, dbcaseword, descrhtml, direction, dict_id);
					cur.close();
					return retval;
				}
			} 
			retval = null;
			wordToLocate = trimmedStr;
			if (cur != null) cur.close();
			return retval;
		}
		retval = null;
		wordToLocate = "";
		return retval;
	}
	
	/**
	 * Picks the locale code for the direction (1 uses direction1locale, any other value uses
	 * direction2locale) and maps it to a voice name. Codes with no mapping, and reference builds,
	 * return "none".
	 */
	public String getVoiceType(int direction) {
		String voice = "none";
		if (!isreference) {
		  String langID = null;
		  // The checks are separate ifs on distinct codes, so at most one of them assigns voice.
		  if (direction == 1) {langID = this.getString(R.string.direction1locale);} else {langID = this.getString(R.string.direction2locale);}
		  if (langID.equals("EN")) {voice="ukenglishfemale";}
		  if (langID.equals("ES")) {voice="eurspanishfemale";}
		  if (langID.equals("ZH")) {voice="chchinesefemale";}
		  if (langID.equals("CN")) {voice="chchinesefemale";}
		  if (langID.equals("HK")) {voice="hkchinesefemale";}
		  if (langID.equals("TW")) {voice="twchinesefemale";}
		  if (langID.equals("JP")) {voice="jpjapanesefemale";}
		  if (langID.equals("KO")) {voice="krkoreanfemale";}
		  if (langID.equals("HU")) {voice="huhungarianfemale";}
		  if (langID.equals("PT")) {voice="eurportuguesefemale";}
		  if (langID.equals("BR")) {voice="brportuguesefemale";}
		  if (langID.equals("CZ")) {voice="eurczechfemale";}
		  if (langID.equals("DA")) {voice="eurdanishfemale";}
		  if (langID.equals("FI")) {voice="eurfinnishfemale";}
		  if (langID.equals("FR")) {voice="eurfrenchfemale";}
		  if (langID.equals("NO")) {voice="eurnorwegianfemale";}
		  if (langID.equals("PL")) {voice="eurpolishfemale";}
		  if (langID.equals("NL")) {voice="eurdutchfemale";}
		  if (langID.equals("IT")) {voice="euritalianfemale";}
		  if (langID.equals("EL")) {voice="eurgreekfemale";}
		  if (langID.equals("TR")) {voice="eurturkishfemale";}
		  if (langID.equals("DE")) {voice="eurgermanfemale";}
		  if (langID.equals("RU")) {voice="rurussianfemale";}
		  if (langID.equals("AR")) {voice="arabicmale";}
		  if (langID.equals("SV")) {voice="swswedishfemale";}
		  if (langID.equals("CA")) {voice="eurcatalanfemale";}
		}
		return voice;
	}
	
	/**
	 * Wraps each word in the scanned part of the page in a span whose onclick calls
	 * android.findword with the cleaned word. Text inside <...> tags and [...] brackets is copied
	 * unchanged, and anything past the scanned part is appended as it is.
	 */
	public String BuildJavascriptsForWords(String readyhtml) {
		boolean tagopened = false;
		boolean transcropened = false;
  	  	int beg = -1;
		int maxlength = 2000;
	  	StringBuilder builder = new StringBuilder(20000);
	  	
	  	//maxlength is position in string where the first (processed) chunk ends;
	  	// step back to a space so that no word is cut in two
		if (readyhtml.length()>maxlength) {
			char currSymbol = readyhtml.charAt(maxlength);
			while (currSymbol!=' ') {
				currSymbol = readyhtml.charAt(--maxlength);
			}
		} else { maxlength = readyhtml.length(); }
		
		// beg holds the start index of the word being collected, or -1 between words. Word
		// characters are not appended one by one; they are copied as one substring when the word
		// ends.
		for (int i = 0; i < maxlength; i++) {
			char currSymbol = readyhtml.charAt(i);
			if (currSymbol=='[') { transcropened = true; } // we exclude [] content from processing
			if (currSymbol == '<') { tagopened = true; } // and <> as well
			// Inside a tag or brackets, with no word in progress, each character goes straight to
			// the output.
			if (((tagopened)||(transcropened)) && (beg < 0)) { //if in tag or trancription and not in word
				builder.append(currSymbol); //then just copy without change
			} else {
				// The first character outside markup starts a word and is written later as part of
				// its substring.
				if (beg == -1) { beg = i; }
				else {
					// A word ends at any listed separator or at the last scanned character.
					// Outside markup the separator is kept in the substring. When the separator is
					// '<' or '[', which has just opened markup, it is left out here and appended
					// by the line after this block.
					if 	((currSymbol == ' ') || 
						 (currSymbol == ';') || 
						 (currSymbol == '.') || 
						 (currSymbol == ',') || 
						 (currSymbol == '[') || 
						 (currSymbol == '<') || 
						 (currSymbol == '}') || 
						 (currSymbol == '{') || 
						 (currSymbol == '(') || 
						 (currSymbol == ')') || 
						 (currSymbol == '|') || 
						 (currSymbol == '\\') || 
						 (currSymbol == '/') || 
						 (currSymbol == '=') || 
						 (currSymbol == '@') || 
						 (currSymbol == '$') || 
						 (currSymbol == '\n') || 
						 (currSymbol == '\r') || 
						 (i == maxlength-1)){ //if upon word separator
						StringBuilder wrd = new StringBuilder(50);
						if ((!tagopened)&&(!transcropened)) {
							wrd.append(readyhtml.substring(beg, i+1));
						} else wrd.append(readyhtml.substring(beg, i));
						// Text that starts with '&' and ends with ';', such as "&amp;", is copied
						// unchanged so that no span splits an entity.
						if ((wrd.toString().startsWith("&"))&&(wrd.toString().endsWith(";"))) { //check if copied word is not html entity 
							builder.append(wrd); //html entity must be just copied as-is, without change
						} else {
							StringBuilder newwrd = new StringBuilder(50);
							// Only letters, digits, '-' and apostrophes survive cleaning, so
							// "cat," becomes "cat" in the call while the span still shows "cat,".
							for (int j = 0; j <= wrd.length()-1; j++) { //we're "cleaning" copied word from punctuation during copying
								char c = wrd.charAt(j);
								if ((Character.isLetter(c)) || (Character.isDigit(c)) || (c=='-') || (c=='\''))	{ newwrd.append(c); } //note that there are letter like aposthrophe (for example RU and chinese)
							}
							// A cleaned word of 0 or 1 characters, such as "a", is copied without
							// a span.
							if (newwrd.length() > 1) {                   //cleaned word should be longer than 1 chars
								builder.append("<span onclick=\"android.findword('");
								// Apostrophes are escaped so that a word like "don't" stays inside
								// the single-quoted JavaScript string.
								builder.append(newwrd.toString().replace("'", "\\'"));
								builder.append("');\">");
								builder.append(wrd);
								builder.append("</span>");
							} else { builder.append(wrd); } //if too short then it's just copy of uncleaned word
						}
						beg = -1;
					}
				}
				// When a word ended because markup opened, the '<' or '[' that opened it is
				// appended here.
				if ((tagopened)||(transcropened)) {builder.append(currSymbol);}// without this we lose elements of text
			}
			//memorizing that we exiting tag and closing tab <...> [...]
			if ((tagopened)&&(currSymbol == '>')) { tagopened = false; }
			if ((transcropened)&&(currSymbol == ']')) { transcropened = false; }
		}
		//second chunk of text is appended without change.
		if (readyhtml.length() > maxlength) {builder.append(readyhtml.substring(maxlength));}
		return builder.toString();
	}
	
    /**
     * True once the updated_dbversion preference holds a positive version; 0 or an unset value
     * means false.
     */
    public Boolean getDBUpdateRequired() {
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
    	int ver = prefs.getInt("updated_dbversion", 0);
    	return ver > 0? true : false;
    }
    
    public Integer getParentID() {
    	return parent_id;
    }
    
    public void setParentID(Integer id) {
    	parent_id = id;
    }
    
    public Boolean getIsReference() {
    	return isreference;
    }
    
    public void setDictIDs(ArrayList<Integer> ids) {
    	dictids = ids;
    }
    
    /**
     * Throws if setDictIDs was never called or pos is outside the list.
     */
    public Integer getDictIDAtPos(Integer pos) {
    	return dictids.get(pos);
    }
    
    public Integer getDictIDCount() {
    	return dictids.size();
    }
    
    public void setListPosition(Integer pos) {
    	listposition = pos;
    }
    
    public Integer getListPosition() {
    	return listposition;
    }
    
    /**
     * Queries hasExtRefSearchTables only while the cache is -1, then answers later calls from
     * hasextrefsrch.
     */
    public Boolean getHasExtendedRefSearch() {
    	Boolean b;
    	if (hasextrefsrch.equals(-1)) {
    		if (getDB().hasExtRefSearchTables()) { hasextrefsrch = 1; b = true;} else { hasextrefsrch = 0; b = false;}
    	} else { b = (hasextrefsrch.equals(1)) ? true : false; }
    	return b;
    }
    
    /**
     * Creates a new Typeface from the code2000.ttf asset on each call, so callers that want reuse
     * must keep the result.
     */
    public Typeface getTypeFace() {
    	return Typeface.createFromAsset(getAssets(), "fonts/code2000.ttf");
    }
}
