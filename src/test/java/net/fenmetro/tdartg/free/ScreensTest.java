/*
 * Starts whole activities, the widget provider and the app's dialogs under Robolectric, using the
 * fixtures and helpers inherited from AppTestBase. Each test sets preferences, app.isreference or
 * the database before starting the screen it checks. It then reads the screen's views, Robolectric
 * shadows (the next started intent, the latest dialog, the log), or the preferences and history
 * the screen wrote. PaidMainActivity lets the paid build's licence path run in this build by
 * overriding a single string resource.
 */
package net.fenmetro.tdartg.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLog;

/** Settings, info, widget, speech, ads, the rate prompt and the +1 button. */
public class ScreensTest extends AppTestBase {

	/**
	 * Builds the extras WordActivity reads to open an article; descrhtml is simply the word
	 * itself, and camefromwidget is false.
	 */
	static Intent article(Context context, int id, String word, String caseword, int direction) {
		return new Intent(context, WordActivity.class).putExtra("descrhtml", word).putExtra("word", word)
				.putExtra("caseword", caseword).putExtra("direction", direction).putExtra("dictid", id)
				.putExtra("camefromwidget", false);
	}

	@Test
	@SuppressWarnings("deprecation")
	public void settingsOpenWithTheirKeysAndAChangedThemeAndFontSizeReachArticleAndList() {
		// Every listed key must be present. webviewZoom is checked only in reference mode, and
		// isreference is reset afterwards because the rest of the test runs in dictionary mode.
		Preferences settings = start(Preferences.class);
		for (String key : new String[] {"listTheme", "fontsize", "showFullScreen", "showButtons", "showArticleNearList",
				"useEmbeddedFont", "contextWordSearch", "checkDBUpdates", "widgetDirection"}) {
			assertNotNull(key, settings.findPreference(key));
		}
		app.isreference = true;
		assertNotNull(start(Preferences.class).findPreference("webviewZoom"));
		app.isreference = false;

		// Theme 5 uses the orange resources. The same fontsize of 24 gives a 24 list row but
		// 18.0pt in the article HTML. showArticleNearList makes the click fill main_webViewHtml on
		// this screen instead of opening WordActivity.
		prefs.edit().putString("listTheme", "5").putString("fontsize", "24").putBoolean("showArticleNearList", true).commit();
		MainActivity main = start(MainActivity.class);
		type(main, "hou");
		ListView list = (ListView) main.findViewById(R.id.main_listView);
		click(list, 0);
		String html = html(main, R.id.main_webViewHtml);
		assertTrue(html.contains("color:" + app.getString(R.string.orangedescr) + "; font-size: 18.0pt;"));
		assertTrue(html.contains("<font color=" + app.getString(R.string.orangesppart) + ">"));
		// The row view is built straight from the adapter, so its size and colour can be read
		// without layout.
		TextView row = (TextView) list.getAdapter().getView(1, null, list);
		assertEquals(24f, row.getTextSize(), 0.01);
		assertEquals(app.getResources().getColor(R.color.orangetext), row.getCurrentTextColor());
	}

	@Test
	public void theInfoScreenShowsTheVersionsAndTheFullVersionButton() {
		InfoActivity info = start(InfoActivity.class);
		String text = ((TextView) info.findViewById(R.id.info_textViewHtml)).getText().toString();
		assertTrue(text.contains("Database version: " + app.getString(R.string.version)));
		assertTrue(text.contains("Program version: 1.0.1"));
		assertTrue(visible(info, R.id.info_GetFullButton));
		info.findViewById(R.id.info_GetFullButton).performClick();
		assertEquals("market://details?id=" + app.getString(R.string.linktofull),
				shadowOf(info).getNextStartedActivity().getData().toString());
		// On a device with no market app the tap does nothing.
		shadowOf(app).checkActivities(true);
		info.findViewById(R.id.info_GetFullButton).performClick();
		assertNull(shadowOf(info).getNextStartedActivity());
	}

	@Test
	public void theWidgetShowsAnArticleOfTheChosenDirectionNextChangesItAndATapOpensIt() throws Exception {
		// The direction must be stored before the widget is created, since the first update
		// already filters by it.
		prefs.edit().putString("widgetDirection", app.getString(R.string.direction2)).commit();
		ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
		int id = widgets.createWidget(WordAppWidgetProvider.class, R.layout.word_appwidget);
		// Of the direction 2 entries the one with the longest article is shown.
		assertEquals("casa", widgetText(widgets, id, R.id.widgetWord));

		// Row 2 is deleted directly in the file, behind the app, before Next picks another entry.
		SQLiteDatabase db = SQLiteDatabase.openDatabase(new File(dbdir, "dict.db").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
		db.execSQL("DELETE FROM dictionary WHERE _id = 2");
		db.close();
		widgets.getViewFor(id).findViewById(R.id.widgetNextButton).performClick();
		// Runs the posted work, so the widget's views are updated before they are read.
		idle();
		assertEquals("manzana", widgetText(widgets, id, R.id.widgetWord));

		widgets.getViewFor(id).findViewById(R.id.widgetArticle).performClick();
		idle();
		Intent opened = shadowOf(app).getNextStartedActivity();
		assertEquals(WordActivity.class.getName(), opened.getComponent().getClassName());
		WordActivity word = Robolectric.buildActivity(WordActivity.class, opened).setup().get();
		assertEquals("manzana", ((TextView) word.findViewById(R.id.word_wordtextView)).getText().toString());
		android.database.Cursor history = app.getDB().FetchHistory();
		assertTrue(history.moveToFirst());
		// The history row carries dict_id 7, showing the tap passed the shown entry's id through
		// to WordActivity.
		assertEquals(7, history.getInt(history.getColumnIndex("dict_id")));

		// With no article of the chosen direction left, Next ends with the widget's error text.
		db = SQLiteDatabase.openDatabase(new File(dbdir, "dict.db").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
		db.execSQL("DELETE FROM dictionary WHERE direction = 2");
		db.close();
		widgets.getViewFor(id).findViewById(R.id.widgetNextButton).performClick();
		idle();
		assertEquals("Error", widgetText(widgets, id, R.id.widgetWord));
	}

	/**
	 * Reads the text currently rendered in one view of the widget's layout.
	 */
	static String widgetText(ShadowAppWidgetManager widgets, int id, int viewId) {
		return ((TextView) widgets.getViewFor(id).findViewById(viewId)).getText().toString();
	}

	@Test
	public void theSpeechButtonSpeaksWhereTheLocaleHasAVoiceAndHidesWhereNot() {
		// The speech attempt is logged under SpeechSynthesis as the voice name, a colon and the
		// word; the test reads the first entry.
		WordActivity word = Robolectric.buildActivity(WordActivity.class, article(app, 8, "tree", "Tree", 1)).setup().get();
		assertTrue(visible(word, R.id.word_SpeechButton));
		word.findViewById(R.id.word_SpeechButton).performClick();
		assertEquals("ukenglishfemale: tree", ShadowLog.getLogsForTag("SpeechSynthesis").get(0).msg);

		app.isreference = true;
		// The same article in reference mode hides the speech button.
		WordActivity reference = Robolectric.buildActivity(WordActivity.class, article(app, 8, "tree", "Tree", 1)).setup().get();
		assertEquals(View.GONE, reference.findViewById(R.id.word_SpeechButton).getVisibility());
	}

	@Test
	public void whenNoAdNetworkLoadsTheOfferBannerShowsAndOpensTheMarket() {
		MainActivity main = start(MainActivity.class);
		// Lets the ad requests run and fail before the views are inspected.
		idle();
		ViewGroup ads = (ViewGroup) main.findViewById(R.id.main_AdParentLinearLayout);
		// Both tiers were asked: Admob and MMedia, then MoPub and InMobi.
		assertEquals(4, ads.getChildCount());
		// No network view is shown, so the offer banner takes their place.
		for (int i = 0; i < ads.getChildCount(); i++) assertEquals(View.GONE, ads.getChildAt(i).getVisibility());
		assertTrue(visible(main, R.id.main_bannerOfferFull));

		main.findViewById(R.id.main_bannerOfferFull).performClick();
		Intent market = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals("market://details?id=" + app.getString(R.string.linktofull), market.getData().toString());
	}

	/** MainActivity as the paid build runs it: R.string.isfree reads "false". */
	public static class PaidMainActivity extends MainActivity {
		/**
		 * Built once on first use, so every call returns the same wrapper.
		 */
		Resources paid;

		@Override
		public Resources getResources() {
			Resources real = super.getResources();
			// Wraps the real assets, metrics and configuration, so every resource except isfree
			// reads as in the app.
			if (paid == null) paid = new Resources(real.getAssets(), real.getDisplayMetrics(), real.getConfiguration()) {
				@Override
				public String getString(int id) {
					return id == R.string.isfree ? "false" : super.getString(id);
				}
			};
			return paid;
		}
	}

	@Test
	public void thePaidBuildShowsTheUnlicensedDialogOnlyPastTheGraceWindowsAndBuyOpensTheMarket() {
		// One day in milliseconds, as a long.
		long day = 24L * 3600 * 1000;
		// A last check 20 days back gives no dialog and 22 days back gives one, so the grace
		// window ends between those two.
		prefs.edit().putLong("lastlicensecheck", System.currentTimeMillis() - 20 * day).commit();
		start(PaidMainActivity.class);
		idle();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		prefs.edit().putLong("lastlicensecheck", System.currentTimeMillis() - 22 * day).commit();
		MainActivity main = start(PaidMainActivity.class);
		idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.unlicensed_dialog_title), shadowOf(dialog).getTitle().toString());
		// Buy opens the full version's market page and finishes the activity.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("market://details?id=" + app.getString(R.string.linktofull),
				shadowOf(main).getNextStartedActivity().getData().toString());
		assertTrue(main.isFinishing());
	}

	@Test
	public void theRatePromptAppearsPastItsThresholdAndNeverAgainAfterNoThanks() {
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		// Seven more resumes are not enough while the first-launch date is recent.
		for (int i = 0; i < 7; i++) main.pause().resume();
		assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());

		// Moving the first launch 4 days back lets the next resume show the prompt.
		daysSinceFirstLaunch(4);
		main.pause().resume();
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(prompt);
		assertEquals(app.getString(R.string.rate_title), shadowOf(prompt).getTitle().toString());
		// The negative button is the refusal. After it, 8 more days and 8 more resumes still leave
		// the same dialog as the latest, so no new prompt was built.
		prompt.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();

		daysSinceFirstLaunch(8);
		for (int i = 0; i < 8; i++) main.pause().resume();
		assertSame(prompt, ShadowAlertDialog.getLatestAlertDialog());
	}

	/**
	 * Rewrites the first-launch time in the separate apprater preferences (mode 0 is private).
	 */
	void daysSinceFirstLaunch(int days) {
		app.getSharedPreferences("apprater", 0).edit()
				.putLong("date_firstlaunch", System.currentTimeMillis() - days * 24L * 3600 * 1000).commit();
	}

	@Test
	public void thePlusOneButtonShowsWithAConnectionAndItsClickRecordsTheVote() {
		// Robolectric's default has an active network, so the button shows. The click stores the
		// vote and opens the store page for this package.
		MainActivity main = start(MainActivity.class);
		View plusOne = main.findViewById(R.id.plus_one_button);
		assertTrue(visible(main, R.id.plus_one_button));
		plusOne.performClick();
		assertTrue(prefs.getBoolean("GooglePlusVoted", false));
		Intent vote = shadowOf(main).getNextStartedActivity();
		assertEquals("https://play.google.com/store/apps/details?id=" + app.getPackageName(), vote.getData().toString());

		// With no active network, a freshly started screen does not show the button.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		MainActivity offline = start(MainActivity.class);
		assertNotEquals(View.VISIBLE, offline.findViewById(R.id.plus_one_button).getVisibility());
	}
}
