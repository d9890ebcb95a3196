/*
 * Checks for a usable dictionary database and, if none is found, downloads and installs one.
 * onResume looks for a readable dict.db and fav.db at the stored path, or at the default external
 * folder on first run, and opens MainActivity when the database checks pass. Otherwise
 * dbCreatePrepare measures free space on internal and external storage and offers the destinations
 * that are writable and have enough room. The install button starts CopyDatabaseTask, which
 * downloads the zip from one of three mirrors (resuming partial files), unzips it, copies fav.db
 * from assets if needed, and saves the path in shared preferences. The size fields, cb and
 * isDownloading are shared by the UI thread and the background task, and onPause and onStop cancel
 * the task.
 */
package net.fenmetro.tdartg.free;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.NumberFormat;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class DBCopyActivity extends Activity {
	private static String DB_NAME = "dict.db";
	private static String FAV_DB_NAME = "fav.db";
	private static String SD_PATH_PREFIX = "/Android/data/";
	private static String PHONE_MEM_PATH_POSTFIX = "/databases";
	/**
	 * Internal app data directory (the parent of getFilesDir), set in onCreate. assumeMemoryCopy
	 * measures free space here and installs into its databases subfolder.
	 */
	private String PHONE_MEM_PATH_PREFIX;
	CopyDatabaseTask cdt;

	boolean mExternalStorageAvailable = false;
	boolean mExternalStorageWriteable = false;
	/**
	 * Byte sizes. dbCreatePrepare fills the download sizes from preferences or string resources,
	 * and CopyDatabaseTask may replace them after an update check. Free space is only measured
	 * when dbCreatePrepare runs.
	 */
	Long cardFreeSpace     = 0L;
	Long memFreeSpace      = 0L;
	Integer updatedVersion = 0;
	Long dbsize            = 0L;
	Long favdbsize         = 0L;
	Long zipDbSize         = 0L;
	Long imagesFolderSize  = 0L;
	String dbpath          = "";
	String dbpath_mem      = "";
	/**
	 * For both destinations an empty string means unavailable, and the install button, the radio
	 * buttons and the failure handler all rely on that.
	 */
	String dbpath_card     = "";
	/**
	 * Bytes handled in the current phase. It starts at the bytes already on disk when a download
	 * begins and at 0 when unzipping begins. publishProgress displays it.
	 */
	Long cb                = 0L; // main progress counter
	Long downloaded        = 0L; // downloaded
	/**
	 * Each check method adds its reason here. onResume clears it only when no download is running,
	 * and dbCreatePrepare shows it in the status line.
	 */
	String problemMessage  = "";
	/**
	 * Written on the background thread and read on the UI thread, hence volatile.
	 */
	volatile Boolean isDownloading = false;
	
	  @Override  
	  protected void onPause() {
		super.onPause();
		// Cancelling with interrupt stops the transfer loops at their next isCancelled check.
		// Clearing the flag here makes the next onResume re-run the checks instead of keeping the
		// cancel label.
		if(cdt != null) {
			cdt.cancel(true);
			isDownloading = false;
		}
	  }
	  
	  @Override  
	  protected void onStop() {
		super.onStop();
		if(cdt != null) {
			cdt.cancel(true);
			isDownloading = false;
		}
	  }
	  /**
	   * Set by checkFavDataBase. When true, the task copies fav.db from assets after unzipping, so
	   * a valid existing favourites file is left alone. It defaults to true so a first install
	   * copies it.
	   */
	  Boolean CopyFavDB = true;
	  
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		
		
		// Must be set before onResume runs dbCreatePrepare, which reads it through
		// assumeMemoryCopy.
		PHONE_MEM_PATH_PREFIX = getBaseContext().getFilesDir().getParentFile().getPath();

		// Window features have to be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dbcopy);

		Button installbutton = (Button) findViewById(R.id.dbc_buttonInstall);
		((TextView) findViewById(R.id.dbc_status)).setText("");
		((ProgressBar) findViewById(R.id.dbc_progressBar)).setVisibility(View.GONE);
		
		installbutton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				RadioButton rb_card         = (RadioButton) findViewById(R.id.dbc_cardRadioButton);
				RadioButton rb_mem          = (RadioButton) findViewById(R.id.dbc_memRadioButton);
				Button installbutton        = (Button) findViewById(R.id.dbc_buttonInstall);
				ProgressBar progressBar     = (ProgressBar) findViewById(R.id.dbc_progressBar);
				TextView statusText         = (TextView) findViewById(R.id.dbc_status);
				
				// The same button acts as cancel while a task runs. Disabling it stops repeated
				// cancels until onCancelled re-enables it.
				if (isDownloading) {
					installbutton.setEnabled(false);
					// onCancelled resets the screen once the task has stopped
					if(cdt != null) cdt.cancel(true);
				} else {
					statusText.setText(getString(R.string.downloading));
					installbutton.setText(R.string.cancel);
					// A download only starts when the checked destination has a non-empty path
					// from dbCreatePrepare.
					if (rb_card.isChecked() && !dbpath_card.equals("")){
						rb_card.setEnabled(false);
						rb_mem.setEnabled(false);
						 progressBar.setVisibility(View.VISIBLE);
						 cdt = new CopyDatabaseTask();
						 cdt.execute(dbpath_card);
					} else if (rb_mem.isChecked() && !dbpath_mem.equals("")){
						rb_card.setEnabled(false);
						rb_mem.setEnabled(false);
						progressBar.setVisibility(View.VISIBLE);
						cdt = new CopyDatabaseTask();
						 cdt.execute(dbpath_mem);
					}
					isDownloading = true;
				}
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void onResume() {
		super.onResume();

		// While a task is running the screen is left as is, apart from restoring the cancel label.
		if (!isDownloading) {
			problemMessage = "";
			SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this.getBaseContext());
			dbpath = sharedPreferences.getString("dbpath", "");
			
			final Boolean basewascreated = sharedPreferences.getBoolean("basewascreated", false);
			Button installbutton = (Button) findViewById(R.id.dbc_buttonInstall);
			installbutton.setText(getString(R.string.install));
			((ProgressBar) findViewById(R.id.dbc_progressBar)).setVisibility(View.GONE);
			TextView statusText      = (TextView) findViewById(R.id.dbc_status);
	
			// The connectivity result only sets the status text; it does not stop the user from
			// pressing install.
			if (!checkInternetConnection(this.getBaseContext())) {
				statusText.setText(getString(R.string.no_internet_connection));
			} else {
				statusText.setText("");
			}
				
			// After a successful install, the stored path is trusted. A valid dict.db with a
			// missing or broken fav.db gets a fresh fav.db copy before MainActivity opens. Any
			// failure, including a failed copy, falls back to the download screen.
			if(basewascreated.equals(true)) { 
				if (!dbpath.equals("")) {
					boolean dbistrue = checkDataBase(dbpath);
					boolean dbfavistrue = checkFavDataBase(dbpath);
					if(dbistrue) {
						try {
							if(!dbfavistrue) copyFavDataBase(dbpath);
							Intent myIntent = new Intent(getBaseContext(), MainActivity.class);
							startActivity(myIntent);
							this.finish();
						} catch (Exception e) { dbCreatePrepare(); }
					} else {
						dbCreatePrepare();
					}
				} else {
					dbCreatePrepare();
				}
			} else {
				
				// First run: probe the default external folder /Android/data/<package> in case a
				// database is already there. If it is valid, the path and flag are saved so later
				// runs take the branch above.
				String path = Environment.getExternalStorageDirectory().getPath();
				path += SD_PATH_PREFIX + getPackageName();
				dbpath = path;
				boolean dbistrue = checkDataBase(path);
				boolean dbfavistrue = checkFavDataBase(path);
				if(dbistrue) {
					try {
						if(!dbfavistrue) copyFavDataBase(path);
						Editor editor  = sharedPreferences.edit();
						editor.putString("dbpath", path);
						editor.putBoolean("basewascreated", true);
						editor.commit();
						Intent myIntent = new Intent(getBaseContext(), MainActivity.class);
						startActivity(myIntent);
						this.finish();
					} catch (Exception e) { dbCreatePrepare(); }
				} else {
					dbCreatePrepare();
				}
			}
			
		} else { // if isDownloading
			Button installbutton        = (Button) findViewById(R.id.dbc_buttonInstall);
			installbutton.setText( getString(R.string.cancel) );
		}
	}

	// main method. decide where to copy, calculate sizes, prepare UI
	
	private void dbCreatePrepare() {
		// clearCheck first, then the memory and card buttons are checked in that order. When both
		// are available, the card ends up selected because a radio group keeps only the last one
		// checked.
		RadioButton rb_card         = (RadioButton) findViewById(R.id.dbc_cardRadioButton);
		RadioButton rb_mem          = (RadioButton) findViewById(R.id.dbc_memRadioButton);
		RadioGroup rb_grp           = (RadioGroup) findViewById(R.id.dbc_RadioGroup);
		rb_grp.clearCheck();
		TextView zipsize            = (TextView) findViewById(R.id.dbc_zipsizetext);
		TextView unzippedsize       = (TextView) findViewById(R.id.dbc_unzipsizetext);
		TextView totalreq           = (TextView) findViewById(R.id.dbc_totalreqtext);
		TextView phonefree          = (TextView) findViewById(R.id.dbc_phonefreetext);
		TextView sdfree             = (TextView) findViewById(R.id.dbc_sdfreetext);
		TextView statusTextView     = (TextView) findViewById(R.id.dbc_status);
		
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this.getBaseContext());
		// A positive updated_dbversion means the updated_* preference sizes apply; otherwise the
		// sizes are parsed from string resources. The sizes must be set before assumeMemoryCopy
		// and assumeCardCopy, which compare them with free space.
		updatedVersion = sharedPreferences.getInt("updated_dbversion", 0);
		if( updatedVersion > 0 ) {
			dbsize        = (long) sharedPreferences.getInt("updated_dictdbsize", 0);
			zipDbSize     = (long) sharedPreferences.getInt("updated_dictdbzipsize", 0);
			imagesFolderSize     = (long) sharedPreferences.getInt("updated_imagessize", 0);
		} else {
			dbsize        = (long) Integer.parseInt( getString(R.string.dictdbsize) );
			zipDbSize     = (long) Integer.parseInt( getString(R.string.dictdbzipsize) );
			imagesFolderSize     = (long) Integer.parseInt( getString(R.string.imagessize) );
		}
		
		
		dbpath_mem = assumeMemoryCopy();
		String phonemem = "";
		if(dbpath_mem.equals("")) {
			rb_mem.setEnabled(false);
			rb_mem.setChecked(false);
			phonemem = getString(R.string.phonememnotavailable);
		} else {
			rb_mem.setEnabled(true);
			rb_mem.setChecked(true);
		  	// Bytes shown as megabytes to two decimals, e.g. 52428800 becomes "50.00".
		  	phonemem = getString(R.string.phonememavailable) + " " + String.format("%.02f",((float) memFreeSpace/1024f/1024f))  + getString(R.string.mbfree);
		}
		
		dbpath_card = assumeCardCopy();
		String sdmem = "";
		if(dbpath_card.equals("")) {
			rb_card.setEnabled(false);
			rb_card.setChecked(false); 
			sdmem = getString(R.string.cardmemnotavailable);
		} else {
			rb_card.setEnabled(true);
			rb_card.setChecked(true); 
			sdmem     = getString(R.string.cardmemavailable) + " " + String.format("%.02f",((float) cardFreeSpace/1024f/1024f)) + getString(R.string.mbfree);
		}
		String downloadVolumeStr = getString(R.string.downloadvolume) + ": " + String.format("%.02f",((float) zipDbSize/1024f/1024f)) + getString(R.string.mb);
		// The unpacked figure adds a 1 MB margin to the database and images. The required figure
		// also counts the zip, since it stays on disk until extraction ends. Example: db 30 MB,
		// images 10 MB, zip 20 MB gives 41.00 unpacked and 61.00 required.
		String unzippedVolumeStr = getString(R.string.unzippedvolume) + ": " + String.format("%.02f",( ((float) dbsize + (float)imagesFolderSize + 1024f * 1024f) /1024f/1024f)) + getString(R.string.mb);
		String reqSpaceStr       = getString(R.string.spacereq) + ": " + String.format("%.02f",( ((float) dbsize + (float)imagesFolderSize + (float) zipDbSize  + 1024f * 1024f) /1024f/1024f)) + getString(R.string.mb);
		
		
		
		zipsize.setText(downloadVolumeStr);
		unzippedsize.setText(unzippedVolumeStr);
		totalreq.setText(reqSpaceStr);
		phonefree.setText(phonemem);
		sdfree.setText(sdmem);
		
		
		Button installbutton = (Button) findViewById(R.id.dbc_buttonInstall);
		
		// Install is only possible when at least one destination passed its space check.
		if(dbpath_card.equals("") && dbpath_mem.equals("")) {
			installbutton.setEnabled(false);
		} else {
			installbutton.setEnabled(true);
		}
		statusTextView.setText(problemMessage);
	}

	// check sd card availability
	private String assumeCardCopy() {

		// Only a fully mounted card counts; a read-only mount is treated as unavailable for
		// copying.
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			mExternalStorageAvailable = mExternalStorageWriteable = true;
		} else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
			mExternalStorageAvailable = true;
			mExternalStorageWriteable = false;
		} else {
			mExternalStorageAvailable = mExternalStorageWriteable = false;
		}
		String s = "";
		if (mExternalStorageAvailable && mExternalStorageWriteable) {

			s = Environment.getExternalStorageDirectory().getPath();
			cardFreeSpace = Environment.getExternalStorageDirectory().getUsableSpace();
			// Needs room for database, images and zip plus 8192 bytes. Example: 60 MB needed with
			// 50 MB usable gives "", which disables the card option.
			if (dbsize + zipDbSize + imagesFolderSize + 8192     >  cardFreeSpace)  {
				s = "";
			} else {
				// The target folder is created now so that the download can write into it later.
				s = s + SD_PATH_PREFIX + getPackageName();

				File storeDirectory = new File(s);
				storeDirectory.mkdirs();
			}

		} else {
			s = "";
		}
		return s;
	}
	
	// check memory availability
	private String assumeMemoryCopy() {
		String path = "";
		path = Environment.getRootDirectory().getPath();
		memFreeSpace = new File(PHONE_MEM_PATH_PREFIX).getUsableSpace();
		// Internal storage uses a 100000-byte margin and is measured at the app data directory,
		// while the files go into its databases subfolder.
		if (dbsize + zipDbSize + imagesFolderSize + 100000 >  memFreeSpace) {
			
			path = "";
		} else {
			path = PHONE_MEM_PATH_PREFIX  + PHONE_MEM_PATH_POSTFIX;
			File storeDirectory = new File(path);
			storeDirectory.mkdirs();
		}

		return path;
	}
	
	
	
	/**
	 * Returns true only if dict.db exists, is non-empty and opens read-only. Each failing case
	 * adds its own reason to problemMessage.
	 */
	private boolean checkDataBase(String pathtocheck) {
		boolean checkDB = false;
		String myPath = pathtocheck + "/" + DB_NAME;

		File dbfile = new File(myPath);
		Long volume = dbfile.length();
		
		if(!dbfile.exists()) {
			problemMessage = problemMessage.concat("Database file not found. Download required. ");
			return false;
		} else if (volume.equals(0L)) {
			problemMessage = problemMessage.concat("Database has 0 bytes size. ");
			return false;
		} else {
			SQLiteDatabase checkDBb = null;
			try {
				checkDBb = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READONLY);
			} catch (SQLiteException e) {
				problemMessage = problemMessage.concat("Error while database file opening. ");
				return false;
			}
			if (checkDBb != null) {
				checkDBb.close();
				checkDB = true;
			} else {
				problemMessage = problemMessage.concat("Error while database file opening (#2). ");
				return false;
			}
		}
		
		return checkDB;
	}
	
	/**
	 * The file is checked against the asset's size as reported by available(). Any outcome sets
	 * CopyFavDB, so a later install knows whether to copy the asset.
	 */
	private boolean checkFavDataBase(String pathtocheck) {
		boolean checkDB = false;
		String myPath = pathtocheck + "/" + FAV_DB_NAME;

		File dbfile = new File(myPath);
		Long volume = dbfile.length();
		try {
			InputStream myInput = getAssets().open(FAV_DB_NAME);
			favdbsize = (long) myInput.available();
			myInput.close();
		} catch (IOException e1) {
			e1.printStackTrace();
			problemMessage = problemMessage.concat("Error while opening fav.db in assets. ");
			CopyFavDB = true;
			return false;
		}
		if(!dbfile.exists()) {
			problemMessage = problemMessage.concat("Favorites file not found. ");
			CopyFavDB = true;
			return false;
		} else if (volume < favdbsize) {
			problemMessage = problemMessage.concat("Wrong fav.db file size. ");
			dbfile.delete();
			CopyFavDB = true;
			return false;
		} else {
			SQLiteDatabase checkDBb = null;
			try {
				// Opened read-write, so a file that cannot be written fails the check.
				checkDBb = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READWRITE);
				CopyFavDB = false;
			} catch (SQLiteException e) {
				problemMessage = problemMessage.concat("Error while opening fav.db file. ");
				CopyFavDB = true;
			}
			if (checkDBb != null) {
				checkDBb.close();
				checkDB = true;
			} else {
				problemMessage = problemMessage.concat("Error while opening fav.db file (2). ");
				return false;
			}
		}
		
		return checkDB;
	}
	
	/**
	 * Replaces any existing fav.db with the asset copy in 1 KB chunks. The finally block closes
	 * both streams even when a write fails, and the IOException still reaches the caller.
	 */
	private boolean copyFavDataBase(String pathtocopy) throws IOException {
		InputStream myInput = getAssets().open(FAV_DB_NAME);
		String outFileName = pathtocopy + "/" + FAV_DB_NAME;
		File df = new File(outFileName);
		df.delete();
		
		OutputStream myOutput = new FileOutputStream(outFileName);
		try {
			byte[] buffer = new byte[1024];
			int length;
			while ((length = myInput.read(buffer)) > 0) {
				myOutput.write(buffer, 0, length);
			}
			myOutput.flush();
		} finally {
			myOutput.close();
			myInput.close();
		}
		return true;
	}
	
	
	
	
	
	//service methods
	
	
	// download method, used in copy db task
	public boolean DownloadFromUrl(String fileURL, String outFileName) {

		// Resumes from any partial zip already at outFileName. A file that already matches
		// zipDbSize counts as done without a network request. A larger file is deleted and the
		// download restarts from byte 0.
		try {
			
			URL url = new URL(fileURL);
			HttpURLConnection c = (HttpURLConnection) url.openConnection();
			c.setConnectTimeout(5000);
			downloaded = 0L;
			

			File f = new File(outFileName);
			if (f.exists()) {
				downloaded = f.length();
				if(downloaded.equals(zipDbSize)) { // downloaded already
					return true;
				}
				if(downloaded > zipDbSize) { // left from another version: start again
					f.delete();
					downloaded = 0L;
				}
			
				// A Range of "bytes=N-" asks the server for only the missing bytes from offset N
				// onward.
				c.setRequestProperty("Range", "bytes=" + f.length() + "-");
			} else {
				c.setRequestProperty("Range", "bytes=" + downloaded + "-");
			}

			c.setDoInput(true);
			c.setDoOutput(false);
			c.connect();
			
			// The reported length must equal the missing bytes. Example: zip 20,000,000 with
			// 5,000,000 on disk needs 15,000,000. On a mismatch nothing is written and the caller
			// marks this mirror as failed.
			if (c.getContentLength() != zipDbSize - downloaded) {
				// wrong length - not downloaded
				c.disconnect();
				return false;
			} 
			

			OutputStream myOutput;
			// A 206 partial reply keeps the existing bytes for the resumed data; any other reply
			// rewrites the file from the start.
			if (c.getResponseCode() == HttpURLConnection.HTTP_PARTIAL) { // resume here
				if(downloaded.equals(0)) { // first run
					myOutput = new FileOutputStream(outFileName, false);
				} else { // second run
					myOutput = new FileOutputStream(outFileName, true);
				}
			} else {
				myOutput = new FileOutputStream(outFileName, false);
			}
			
			
			BufferedInputStream bis = new BufferedInputStream(c.getInputStream());
			
			BufferedOutputStream bufOutput = new BufferedOutputStream(myOutput);

			// Progress counts bytes from earlier attempts too: pr is 100·cb/zipDbSize rounded,
			// e.g. 5,000,000 of 20,000,000 gives 25.
			cb = downloaded;
			int length;
			Integer pr = 0;

			if (!cdt.isCancelled()) {
				byte data[] = new byte[256];
				while ((length = bis.read(data)) > 0 && !cdt.isCancelled()) {
					bufOutput.write(data, 0, length);
					cb += length;
					pr = (int) Math.round( 100.0 / ((  (double)zipDbSize / cb))   );
					if(cdt.isCancelled()){
						break;
					} else {
						cdt.publishProgress(pr);
					}
				}
			}

			// On cancel the streams are flushed and closed so the partial file stays usable for a
			// later resume, and false is returned.
			if(cdt.isCancelled()) {
				bufOutput.flush();
		        bufOutput.close();
				myOutput.flush();
				myOutput.close();
				bis.close();

				return false;
			}

			bufOutput.flush();
	        bufOutput.close();
			myOutput.flush();
			myOutput.close();
			bis.close();

			return ! cdt.isCancelled();

		} catch (MalformedURLException e) {
			return false;
		} catch (IOException e) {
			return false;
		}
	}
	
	// check internet availability
	public static boolean checkInternetConnection(Context context) {
		// True only when an active network exists and is both available and connected.
		ConnectivityManager conMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

		if (conMgr.getActiveNetworkInfo() != null
				&& conMgr.getActiveNetworkInfo().isAvailable()
				&& conMgr.getActiveNetworkInfo().isConnected()) {
			return true;
		} else {
			return false;
		}
	}
	
	// make sure a zip entry resolves to a location inside the given path
	private static void checkEntryInside(String path, String entryName) throws IOException {
		// Canonical paths resolve ".." and symbolic links. The separator suffix keeps a sibling
		// such as /data/pkg2 from passing for /data/pkg. Example: entry "../x" under /sd/pkg
		// resolves to /sd/x and throws.
		File base = new File(path).getCanonicalFile();
		File target = new File(base, entryName).getCanonicalFile();
		String basePath = base.getPath();
		String targetPath = target.getPath();
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		if (!targetPath.equals(basePath) && !targetPath.startsWith(prefix)) {
			throw new IOException("Zip entry outside target folder: " + entryName);
		}
	}

	// unzip file into the given path
	public boolean unzip(String zipFile, String path) {
		// Returns true only if an entry named exactly dict.db was extracted and no cancel or
		// exception cut the run short. Each entry is path-checked before anything is written. Any
		// exception, including a rejected entry, deletes the zip and returns false.
		try {
			 FileInputStream fin = new FileInputStream(zipFile);
			  BufferedInputStream bfin = new BufferedInputStream(fin);
	         ZipInputStream zin = new ZipInputStream(bfin);
	         
	         Boolean dictdbfound = false;
	         cb = 0L;
	         Integer pr = 0;

	         if (!cdt.isCancelled()) {
	        	 int length;
	        	 ZipEntry ze = null;
			         byte[] buffer = new byte[8192];
				    while ((ze = zin.getNextEntry()) != null && !cdt.isCancelled()) {
				        
				         checkEntryInside(path, ze.getName());
				         if(ze.getName().equals(DB_NAME)) dictdbfound = true;
				         if (ze.isDirectory()) {
				        	 String p = path + "/" + ze.getName();
				    		File storeDirectory = new File(p);
				    		if (!storeDirectory.exists()) {
				    			storeDirectory.mkdirs();
				    		}
				         } else {	        	 
					    	 
					    	 String pt = path + "/" + ze.getName();
					    	 
					    	 // Trims the file name to get its parent folder, e.g. "/sd/pkg" plus
					    	 // "images/a.png" becomes "/sd/pkg/images". The loop always stops
					    	 // because path and name are joined with '/'.
					    	 Integer i = pt.length() - 1;
					    	 while(pt.charAt(i) != '/'){ i--; }
					    	 pt = pt.substring(0, i);
					    	 
					    	
					    	 File storeDirectory = new File(pt);
					    		if (!storeDirectory.exists()) {
					    			storeDirectory.mkdirs();
					    		}
				        	 FileOutputStream fout = new FileOutputStream(path + "/" + ze.getName());
				        	 BufferedOutputStream bufOutput = new BufferedOutputStream(fout);  
				        	 while ((length = zin.read(buffer)) > 0  && !cdt.isCancelled()) {
				        		 bufOutput.write(buffer, 0, length);
				        		 cb += length;
					  	       // Unzip progress is measured against the unpacked size (database
					  	       // plus images), not the zip size.
					  	       pr = (int) Math.round( 100.0 / ((  (double)(dbsize + imagesFolderSize) / cb))   );
					  	       if(cdt.isCancelled()) {
					  				break;
					  	       } else {
					  	  			cdt.publishProgress(pr);
					  	       }
				        	 }

				        	 if(cdt.isCancelled()) {
				        		 bufOutput.flush();
				        	     bufOutput.close();
				        		 fout.flush();
				        		 fout.close();
				        		 zin.close();
				        		 return false;
				        	 }
				        	 bufOutput.flush();
				        	 bufOutput.close();
				        	 fout.flush();
				        	 fout.close();
				        }
				        
				        zin.closeEntry();
				        
				   
				     }
				    zin.close();
	         }

		     bfin.close();
		     fin.close();
		     // After a cancel the zip is kept, so a later run can find it complete and skip the
		     // download.
		     if(!cdt.isCancelled()) new File(zipFile).delete();
		     return dictdbfound;
		} catch (Exception e) {
			new File(zipFile).delete();
			return false;
		}
	}

	
	/**
	 * Results of doInBackground: 0 success, -1 fav.db copy failed, -2 every mirror failed or the
	 * task was cancelled, -3 unzip failed.
	 */
	private class CopyDatabaseTask extends AsyncTask<String,Void,Integer> {
		
		ProgressBar progressBar;
		TextView statusVolText;
		TextView statusText;
		Button installbutton;
		
		
		@Override
		protected Integer doInBackground(final String... dbpath) {
			
			progressBar     = (ProgressBar) findViewById(R.id.dbc_progressBar);
			statusVolText   = (TextView) findViewById(R.id.dbc_status_vol);
			statusText      = (TextView) findViewById(R.id.dbc_status);
			installbutton   = (Button) findViewById(R.id.dbc_buttonInstall);
			

			String outFileName = dbpath[0] + "/" + DB_NAME;
			
			Boolean res        = false;
			String host1 = "http://www.mirror-one.example/";
			String host2 = "http://www.mirror-two.example/";
			String host3 = "http://mirror-three.example/";
			Boolean failed_1   = false;
			Boolean failed_2   = false;
			Boolean failed_3   = false;
			
			String  urlStart       = getString(R.string.dictweblocation);

			
			// A positive chk result is taken as a newer version. Sizes are re-read from the
			// updated_* preferences because the download length check compares against zipDbSize.
			MyApplication appState = ((MyApplication) DBCopyActivity.this.getApplicationContext());
			CheckUpdate chkupd = new CheckUpdate(appState);
			AdsHelper ads = new AdsHelper();
			ads.create();
			int verRes = chkupd.chk(ads);
			if( verRes > 0 ) {
				updatedVersion = verRes;
				SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(appState);
				dbsize        = (long) sharedPreferences.getInt("updated_dictdbsize", 0);
				zipDbSize     = (long) sharedPreferences.getInt("updated_dictdbzipsize", 0);
				imagesFolderSize     = (long) sharedPreferences.getInt("updated_imagessize", 0);
			}
			
			if( updatedVersion > 0 ) {
				String lastversion = updatedVersion.toString();
				// Replaces the numeric folder before /dict.db.zip, e.g. ".../3/dict.db.zip" with
				// version 5 becomes ".../5/dict.db.zip".
				urlStart = urlStart.replaceAll("/[0-9]+/dict.db.zip", "/".concat(lastversion).concat("/dict.db.zip"));
			}
			
			Random r = new Random();
			int randomNumber;
			String currHost;
			String urlStr;
			int currHostIndex;
			// Runs until a download succeeds, all three mirrors have failed or the task is
			// cancelled. With none failed, nextInt(300) picks host1 for 201–299, host2 for 101–200
			// and host3 for 0–100. With two left, values above 50 pick the first of the pair. A
			// retry on another mirror continues the same partial file.
			while( !(failed_1 && failed_2 && failed_3) && ! res && !cdt.isCancelled() ) { // download was not loaded completely yet
				
				if( failed_1)  {
					if( failed_2 ) {
						currHost = host3;
						currHostIndex = 3;
					} else if(failed_3){
						currHost = host2;
						currHostIndex = 2;
					} else {
						randomNumber = r.nextInt(100);
						if(randomNumber > 50) {
							currHost = host2;
							currHostIndex = 2;
						} else {
							currHost = host3;
							currHostIndex = 3;
						}
					}
				} else if( failed_2)  {
					if( failed_3 ) {
						currHost = host1;
						currHostIndex = 1;
					} else {
						randomNumber = r.nextInt(100);
						if(randomNumber > 50) {
							currHost = host1;
							currHostIndex = 1;
						} else {
							currHost = host3;
							currHostIndex = 3;
						}
					}
				} else if( failed_3)  {
					randomNumber = r.nextInt(100);
					if(randomNumber > 50) {
						currHost = host1;
						currHostIndex = 1;
					} else {
						currHost = host2;
						currHostIndex = 2;
					}
				}	else {
					randomNumber = r.nextInt(300);
					if(randomNumber > 200) {
						currHost = host1;
						currHostIndex = 1;
					} else if(randomNumber > 100) {
						currHost = host2;
						currHostIndex = 2;
					} else {
						currHost = host3;
						currHostIndex = 3;
					}
				}
				
				
				
				 // Swaps the scheme and host, up to the first slash, for the chosen mirror. The
				 // mirror string ends in "/", so the rest of the path is kept.
				 urlStr = urlStart.replaceAll("http://([a-z0-9\\-\\.]*?)/", currHost);
				

				
				 res = DownloadFromUrl(urlStr, outFileName + ".zip");
				 
				 if(!res) {
					 if(currHostIndex == 1) failed_1 = true;
					 if(currHostIndex == 2) failed_2 = true;
					 if(currHostIndex == 3) failed_3 = true;
				 }
			}
			
			runOnUiThread(new Runnable() {
	  			@Override
	  			public void run() {
	  				statusVolText.setText("");
	  			}
	  		});
			
			if (!res) { // downloaded unsuccessful
				isDownloading = false;
				return -2;
			} else {
				// download complete
				runOnUiThread(new Runnable() {
		  				@Override
		  				public void run() {
		  					statusText.setText(getString(R.string.unzipping));
		  				}
		  			});
				// Removes any previous dict.db before extraction writes the new one.
				new File(outFileName).delete();
				Boolean unzipResult = unzip(outFileName + ".zip", dbpath[0]);
				runOnUiThread(new Runnable() {
	  				@Override
	  				public void run() {
	  					statusVolText.setText("");
	  				}
	  			});
				
				if (!unzipResult) {
					isDownloading = false;
					return -3;
				} else {
					
					try {
						// fav.db is copied only when the earlier check found it missing or
						// unusable, so existing favourites survive a reinstall.
						if(CopyFavDB) copyFavDataBase(dbpath[0]);
					} catch (IOException e) {
						e.printStackTrace();
						isDownloading = false;
						return -1;
					}
					// Saving the path and flag lets the next onResume go straight to MainActivity.
					SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
					Editor editor = sharedPreferences.edit();
					editor.putString("dbpath", dbpath[0]);
					editor.putBoolean("basewascreated", true);
					editor.commit();
					
					
					
					
					isDownloading = false;
					return 0;
				}
			}
		}

		@Override
		protected void onPostExecute(final Integer res) {
			// On success the updated_* values are reset to 0, so dbCreatePrepare falls back to the
			// resource sizes afterwards.
			if (res.equals(0)) { 
				runOnUiThread(new Runnable() {
		  				@Override
		  				public void run() {
		  					statusVolText.setText("");
		  					statusText.setText("");
							progressBar.setVisibility(View.GONE);
							installbutton.setText(R.string.install);
		  				}
		  			});
				
				
				isDownloading = false;
				MyApplication appState = ((MyApplication) DBCopyActivity.this.getApplicationContext());
				SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(appState);
				SharedPreferences.Editor editor  = sharedPreferences.edit();
					editor.putInt("updated_dbversion", 0);
					editor.putInt("updated_dictdbsize", 0);
					editor.putInt("updated_dictdbzipsize", 0);
					editor.putInt("updated_imagessize", 0);
				editor.commit();
				
				Intent myIntent = new Intent(getBaseContext(), MainActivity.class);
				startActivity(myIntent);
				DBCopyActivity.this.finish();
			} else {
				// On failure the radio buttons and install button are re-enabled according to the
				// destination paths found by dbCreatePrepare.
				runOnUiThread(new Runnable() {
		  			@Override
		  			public void run() {
		  				progressBar.setVisibility(View.GONE);
		  				statusText.setText( getString(R.string.copydberror) );
		  				statusVolText.setText("");
		  				installbutton.setText(R.string.install);
		  				RadioButton rb_card         = (RadioButton) findViewById(R.id.dbc_cardRadioButton);
		  				RadioButton rb_mem          = (RadioButton) findViewById(R.id.dbc_memRadioButton);
		  				
		  				if(dbpath_card.equals("")) {
		  					rb_card.setEnabled(false);
		  				} else {
		  					rb_card.setEnabled(true);
		  				}
		  				if(dbpath_mem.equals("")) {
		  					rb_mem.setEnabled(false);
		  				} else {
		  					rb_mem.setEnabled(true);
		  				}
		  				if(dbpath_card.equals("") && dbpath_mem.equals("")) {
		  					installbutton.setEnabled(false);
		  				} else {
		  					installbutton.setEnabled(true);
		  				}
		  			}
		  		});
				isDownloading = false;
			} 
		}
		
		@Override
		protected void onCancelled() {
			isDownloading = false;
			Button installbutton = (Button) findViewById(R.id.dbc_buttonInstall);
			installbutton.setText(R.string.install);
			((TextView) findViewById(R.id.dbc_status)).setText(R.string.cancelled);
			((TextView) findViewById(R.id.dbc_status_vol)).setText("");
			installbutton.setEnabled(true);
		}
		
		
	    /**
	     * An Integer overload, separate from AsyncTask's own publishProgress, which takes Void
	     * here. It sets the bar to the percentage and posts the running byte count with grouping,
	     * e.g. 1234567 shows as "1,234,567" in an English locale.
	     */
	    protected final void publishProgress(final Integer... progress) {
	        progressBar.setProgress(progress[0]);
	   		runOnUiThread(new Runnable() {
	  			@Override
	  			public void run() {	
	  		  	  NumberFormat nf = NumberFormat.getInstance();
	  		  	  nf.setGroupingUsed(true);
	  		      String output = nf.format(cb);
	  		      statusVolText.setText( output + " " + getString(R.string.bytes) );  
	  			} 
	  		});    
	    }	
		
	}


}
