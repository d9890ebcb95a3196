/*
 * Counts calls to app_launched in the "apprater" preferences, along with the time of the first
 * call. Once there have been at least seven calls and three days have passed, it shows a dialog
 * asking for a rating. Rating or refusing sets a flag that stops all counting, and Later restarts
 * both the count and the clock.
 */
package net.fenmetro.tdartg.free;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

/**
 * The free build's rate-this-app prompt. app_launched counts its calls and the days since the first one;
 * once both pass their thresholds it asks the user to rate the app in the market.
 */
public class AppRater {
	private static final int DAYS_UNTIL_PROMPT = 3;
	private static final int LAUNCHES_UNTIL_PROMPT = 7;

	public void app_launched(Context mContext) {
		SharedPreferences prefs = mContext.getSharedPreferences("apprater", Context.MODE_PRIVATE);
		// Once the flag is set, the method returns before counting, so the stored count stays
		// where it was.
		if (prefs.getBoolean("dontshowagain", false)) return;

		SharedPreferences.Editor editor = prefs.edit();
		// The count is raised before the check, so the first call stores 1 and the seventh call
		// meets the threshold.
		long launch_count = prefs.getLong("launch_count", 0) + 1;
		editor.putLong("launch_count", launch_count);
		long date_firstLaunch = prefs.getLong("date_firstlaunch", 0);
		// Zero means no first call has been recorded yet, so this call's time is kept from then
		// on.
		if (date_firstLaunch == 0) {
			date_firstLaunch = System.currentTimeMillis();
			editor.putLong("date_firstlaunch", date_firstLaunch);
		}
		editor.commit();

		if (launch_count >= LAUNCHES_UNTIL_PROMPT
				&& System.currentTimeMillis() >= date_firstLaunch + DAYS_UNTIL_PROMPT * 24L * 60 * 60 * 1000) {
			showRateDialog(mContext, prefs);
		}
	}

	void showRateDialog(final Context mContext, final SharedPreferences prefs) {
		new AlertDialog.Builder(mContext)
			.setTitle(R.string.rate_title)
			.setMessage(R.string.rate_message)
			.setPositiveButton(R.string.rate_button, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Rated: never ask again.
					prefs.edit().putBoolean("dontshowagain", true).commit();
					// The flag is committed before the market is opened, so the prompts end even
					// when no app handles the market URI. In that case the exception is dropped
					// and the dialog closes.
					try {
						mContext.startActivity(new Intent(Intent.ACTION_VIEW,
								Uri.parse("market://details?id=" + mContext.getPackageName())));
					} catch (ActivityNotFoundException e) { }
				}
			})
			.setNeutralButton(R.string.later, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Later: the count of calls and days starts again.
					prefs.edit().putLong("launch_count", 0).putLong("date_firstlaunch", System.currentTimeMillis()).commit();
				}
			})
			.setNegativeButton(R.string.rate_never, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					prefs.edit().putBoolean("dontshowagain", true).commit();
				}
			})
			.show();
	}
}
