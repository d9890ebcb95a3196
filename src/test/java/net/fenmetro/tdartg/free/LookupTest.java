/*
 * Robolectric tests of word lookup in the small dictionary AppTestBase installs. They cover the
 * search list and its direction filter, articles in WordActivity or beside the list, and an
 * encrypted description. They also cover swipes between neighbouring entries and the locate bar a
 * tapped word opens. Articles are checked through the HTML last loaded into their WebView. Swipes
 * and word taps go straight to the gesture listener and to the page's script object.
 */
package net.fenmetro.tdartg.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;

/** Look words up, read articles, swipe through them, look up a tapped word. */
public class LookupTest extends AppTestBase {

	@Test
	public void typingListsWordsByPrefixAndDirectionItemsNarrowIt() {
		MainActivity main = start(MainActivity.class);
		ListView list = (ListView) main.findViewById(R.id.main_listView);
		type(main, "hou");
		assertEquals(Arrays.asList("House", "Houseboat"), listed(list));
		type(main, "ca");
		// casa comes before Cat, as the lowercase words sort; by the capitalised forms, Cat would
		// come first.
		assertEquals(Arrays.asList("casa", "Cat"), listed(list));

		main.onOptionsItemSelected(new RoboMenuItem(R.id.main_submenu_rightdirection));
		// Right keeps casa, a direction 2 entry, and left keeps Cat, direction 1.
		assertEquals(Arrays.asList("casa"), listed(list));
		main.onOptionsItemSelected(new RoboMenuItem(R.id.main_submenu_leftdirection));
		assertEquals(Arrays.asList("Cat"), listed(list));
		main.onOptionsItemSelected(new RoboMenuItem(R.id.main_submenu_bothdirections));
		assertEquals(Arrays.asList("casa", "Cat"), listed(list));
	}

	@Test
	public void tappingAWordOpensItsThemedArticleWithWordLinks() {
		MainActivity main = start(MainActivity.class);
		type(main, "app");
		// Without showArticleNearList, a click starts WordActivity.
		click((ListView) main.findViewById(R.id.main_listView), 0);

		Intent opened = shadowOf(main).getNextStartedActivity();
		assertEquals(WordActivity.class.getName(), opened.getComponent().getClassName());
		WordActivity word = Robolectric.buildActivity(WordActivity.class, opened).setup().get();
		assertEquals("Apple", ((TextView) word.findViewById(R.id.word_wordtextView)).getText().toString());
		// The HTML is what the screen last handed to loadDataWithBaseURL.
		String html = html(word, R.id.word_webViewHtml);
		// Theme 2 (blue) colours the transcription and the sense numbers; words become links.
		assertTrue(html.contains("<body bgcolor=\"" + app.getString(R.string.bluebg) + "\">"));
		// The stored <t>ˈæpl</t> is shown as [ˈæpl] in the synonym colour.
		assertTrue(html.contains("<font color=" + app.getString(R.string.bluesynonim) + ">[ˈæpl]</font>"));
		assertTrue(html.contains("<font color=" + app.getString(R.string.blueb1) + ">1. </font>"));
		// manzana, taken from the article, becomes a link that calls the page's android object.
		assertTrue(html.contains("android.findword('manzana')"));
	}

	@Test
	public void withShowArticleNearListTheArticleOpensBesideTheList() {
		prefs.edit().putBoolean("showArticleNearList", true).commit();
		MainActivity main = start(MainActivity.class);
		type(main, "tre");
		click((ListView) main.findViewById(R.id.main_listView), 0);

		// No screen is started, and the right pane shows the article instead.
		assertEquals(null, shadowOf(main).getNextStartedActivity());
		assertTrue(visible(main, R.id.main_rightLinearLayout));
		assertEquals("Tree", ((TextView) main.findViewById(R.id.main_wordtextView)).getText().toString());
		assertTrue(html(main, R.id.main_webViewHtml).contains("android.findword('árbol')"));
	}

	@Test
	public void anEncryptedDictionaryShowsItsDecryptedText() throws Exception {
		SQLiteDatabase db = SQLiteDatabase.openDatabase(new File(dbdir, "dict.db").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
		// A one-row encrypted table and a descrblob column turn this into an encrypted dictionary.
		db.execSQL("CREATE TABLE encrypted (versionid INTEGER)");
		db.execSQL("INSERT INTO encrypted VALUES (1)");
		db.execSQL("ALTER TABLE dictionary ADD COLUMN descrblob BLOB");
		// Only Tree, id 8, gets a blob, and its descr column still says árbol, so plant in the
		// HTML can only come from the decrypted blob.
		db.execSQL("UPDATE dictionary SET descrblob = ? WHERE _id = 8", new Object[] {zeroKeyBlob("árbol <descr>plant</descr>")});
		db.close();
		prefs.edit().putBoolean("showArticleNearList", true).commit();
		MainActivity main = start(MainActivity.class);
		type(main, "tree");
		click((ListView) main.findViewById(R.id.main_listView), 0);

		String html = html(main, R.id.main_webViewHtml);
		assertTrue(html.contains("android.findword('árbol')"));
		// The <descr> tag becomes the description colour, and its word becomes a link.
		assertTrue(html.contains("<font color=" + app.getString(R.string.bluedescr) + "><span onclick=\"android.findword('plant');\">plant</span></font>"));
	}

	@Test
	public void swipingInMainActivitysSidePaneShowsTheNextAndThePreviousArticle() {
		prefs.edit().putBoolean("showArticleNearList", true).commit();
		MainActivity main = start(MainActivity.class);
		type(main, "hou");
		click((ListView) main.findViewById(R.id.main_listView), 0);
		TextView header = (TextView) main.findViewById(R.id.main_wordtextView);
		assertEquals("House", header.getText().toString());

		// A right-to-left fling moves to the next found word, and left-to-right moves back.
		fling(main.new MyGestureDetector(), true);
		assertEquals("Houseboat", header.getText().toString());
		// flotante comes from Houseboat's "casa flotante".
		assertTrue(html(main, R.id.main_webViewHtml).contains("android.findword('flotante')"));
		fling(main.new MyGestureDetector(), false);
		assertEquals("House", header.getText().toString());
	}

	@Test
	public void swipingInTheHistoryScreensSidePaneStepsThroughItsList() {
		// Two history entries, for ids 3 and 8, are written straight to the database.
		app.getDB().SetHistoryItemByQuery("cat", "Cat", 1, 3, false);
		app.getDB().SetHistoryItemByQuery("tree", "Tree", 1, 8, false);
		prefs.edit().putBoolean("showArticleNearList", true).commit();
		HistoryActivity history = start(HistoryActivity.class);
		ListView list = (ListView) history.findViewById(R.id.hist_listView);
		click(list, 0);
		TextView header = (TextView) history.findViewById(R.id.hist_wordtextView);
		// The test takes the first entry as listed, so it does not depend on history order.
		String first = header.getText().toString();

		fling(history.new MyGestureDetector(), true);
		// Flinging forward shows the list's second entry.
		assertEquals(list.getAdapter().getItem(1), header.getText().toString());
		fling(history.new MyGestureDetector(), false);
		assertEquals(first, header.getText().toString());
	}

	@Test
	public void swipingInWordActivitySkipsSectionsAndReachesTheLastArticle() {
		// The list [article, section, article] as MainActivity hands it over.
		app.setDictIDs(new ArrayList<Integer>(Arrays.asList(1, 100000002, 8)));
		// Position 0 of that list is the article the intent opens.
		app.setListPosition(0);
		Intent intent = new Intent(app, WordActivity.class).putExtra("descrhtml", "manzana").putExtra("word", "apple")
				.putExtra("caseword", "Apple").putExtra("direction", 1).putExtra("dictid", 1).putExtra("camefromwidget", false);
		WordActivity word = Robolectric.buildActivity(WordActivity.class, intent).setup().get();

		// Forward from Apple passes over the middle entry and lands on Tree, id 8; back returns to
		// Apple.
		fling(word.new MyGestureDetector(), true);
		assertEquals("Tree", ((TextView) word.findViewById(R.id.word_wordtextView)).getText().toString());
		fling(word.new MyGestureDetector(), false);
		assertEquals("Apple", ((TextView) word.findViewById(R.id.word_wordtextView)).getText().toString());
	}

	@Test
	public void aTappedWordShowsTheLocateBarAndLocateOpensItOrItsLongestKnownPrefix() throws Exception {
		prefs.edit().putBoolean("showArticleNearList", true).commit();
		MainActivity main = start(MainActivity.class);
		type(main, "hou");
		click((ListView) main.findViewById(R.id.main_listView), 0);
		// The locate bar stays hidden until a word in the article is tapped.
		assertFalse(visible(main, R.id.main_wordlocatebar));

		findword(main, "casa");
		assertTrue(visible(main, R.id.main_wordlocatebar));
		// The tapped word is copied into the bar's field.
		assertEquals("casa", ((TextView) main.findViewById(R.id.main_wordSrch)).getText().toString());
		main.findViewById(R.id.main_LocateButton).performClick();
		assertEquals("casa", ((TextView) main.findViewById(R.id.main_wordtextView)).getText().toString());
		// home comes from casa's "house, home", and locating also hides the bar.
		assertTrue(html(main, R.id.main_webViewHtml).contains("android.findword('home')"));
		assertFalse(visible(main, R.id.main_wordlocatebar));

		findword(main, "houses");
		main.findViewById(R.id.main_LocateButton).performClick();
		// houses has no entry, so house, its longest prefix that has one, goes into the search
		// field and the list shows its matches.
		assertEquals("house", ((EditText) main.findViewById(R.id.main_searchEdit)).getText().toString());
		assertEquals(Arrays.asList("House", "Houseboat"), listed((ListView) main.findViewById(R.id.main_listView)));
	}

	/** Calls findword on the page's "android" object, as a tap on a linked word does. */
	static void findword(MainActivity main, String word) throws Exception {
		// Robolectric keeps the object added with addJavascriptInterface under its name, here
		// android.
		Object android = shadowOf((WebView) main.findViewById(R.id.main_webViewHtml)).getJavascriptInterface("android");
		Method findword = android.getClass().getMethod("findword", String.class);
		// setAccessible lets the call go through even when the object's class is not public.
		findword.setAccessible(true);
		findword.invoke(android, word);
		// Idle runs what findword posted to the main looper.
		idle();
	}
}
