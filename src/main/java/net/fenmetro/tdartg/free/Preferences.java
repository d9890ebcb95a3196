/*
 * Shows the settings screen. onCreate loads one of two preference XML resources, chosen by the
 * application's reference flag. onResume applies the fullscreen setting and a fixed black
 * background each time the screen returns.
 */
package net.fenmetro.tdartg.free;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

public class Preferences extends PreferenceActivity {
	
	Integer themeid = 2;
	
	@Override
	public void onResume() { 
	    super.onResume();

	    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		//Полноэкранный режим или нет?
		Boolean fullScreen = sharedPreferences.getBoolean("showFullScreen", false);
		if (fullScreen) {
			//полноэкранный режим
			getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN); 
			} else {
			//убираем полноэкранный режим
			getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN); 
			}
	    
		getWindow().setBackgroundDrawableResource(R.drawable.mainbg_black);
	}
	
	@Override
	  protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    
	    MyApplication appState = ((MyApplication)getApplicationContext());
	    
	    // Only one preference set is added, chosen by the application's reference flag.
	    if (appState.getIsReference()) {
	    	addPreferencesFromResource(R.xml.reference_preferences);
	    } else {
	    	addPreferencesFromResource(R.xml.preferences);
	    }
	  }
	  
}
