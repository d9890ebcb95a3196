/*
 * Robolectric tests that drive the main, word, history and favourites screens against the small
 * dictionary AppTestBase installs. They check both what the lists show and what the database
 * holds. Each next screen is built from the intent the previous one started. Long-press menus and
 * their items are built by hand, because the tests call the screens' menu callbacks directly.
 */
package net.fenmetro.tdartg.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Menu;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

/** Favourites (the star button and the favourites screen) and history. */
public class FavoritesHistoryTest extends AppTestBase {

	/** Opens the word at the position of those found for the prefix in MainActivity's side pane, a moment later than the last one. */
	static void open(MainActivity main, String prefix, int position) throws InterruptedException {
		// The pause keeps openings in a row from sharing a moment, because the history test below
		// relies on newest-first order across four quick openings.
		Thread.sleep(5);
		type(main, prefix);
		// The position counts within the found words: for "ca", position 0 is casa and position 1
		// is Cat.
		click((ListView) main.findViewById(R.id.main_listView), position);
	}

	static <T extends Activity> T follow(Activity from, Class<T> cls) {
		// Takes the intent the screen started, which consumes it, and builds the target with it so
		// the new screen reads the extras that were sent.
		Intent next = shadowOf(from).getNextStartedActivity();
		assertEquals(cls.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(cls, next).setup().get();
	}

	static RoboMenuItem contextItem(int itemId, final int position) {
		return new RoboMenuItem(itemId) {
			@Override
			public ContextMenuInfo getMenuInfo() {
				// The screens' handlers take the pressed entry from info.position.
				return new AdapterContextMenuInfo(null, position, position);
			}
		};
	}

	/** Builds the list's long-press menu for the entry at the position, as the framework does. */
	static Menu longPress(HistoryActivity screen, ListView list, int position) {
		ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		// The long-press is reproduced by calling onCreateContextMenu directly, and the builder
		// collects the items so their titles can be checked.
		screen.onCreateContextMenu(menu, list, new AdapterContextMenuInfo(null, position, position));
		return menu;
	}

	static void confirm() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idle lets the main looper run anything the button's handler posted before the test
		// checks the result.
		idle();
	}

	@Test
	public void theStarButtonAddsAndRemovesTheShownArticle() throws Exception {
		// With the article beside the list, clicking a found word shows it in MainActivity instead
		// of starting WordActivity.
		prefs.edit().putBoolean("showArticleNearList", true).commit();
		MainActivity main = start(MainActivity.class);
		open(main, "hou", 0);
		// A new search leaves the star with the article that is shown.
		type(main, "ca");
		main.findViewById(R.id.main_AddFavButton).performClick();
		// Id 5 is House, the word opened from "hou".
		assertTrue(app.getDB().IsInFavorites(5));
		main.findViewById(R.id.main_AddFavButton).performClick();
		assertFalse(app.getDB().IsInFavorites(5));

		main.findViewById(R.id.main_FullScreenButton).performClick();
		// The full-screen button starts WordActivity for the shown article, and that screen's star
		// toggles the same id.
		WordActivity word = follow(main, WordActivity.class);
		word.findViewById(R.id.word_AddFavButton).performClick();
		assertTrue(app.getDB().IsInFavorites(5));
		word.findViewById(R.id.word_AddFavButton).performClick();
		assertFalse(app.getDB().IsInFavorites(5));

		main.findViewById(R.id.main_HistButton).performClick();
		HistoryActivity history = follow(main, HistoryActivity.class);
		// House is the only word opened so far, so it is the history's single entry.
		click((ListView) history.findViewById(R.id.hist_listView), 0);
		history.findViewById(R.id.hist_AddFavButton).performClick();
		assertTrue(app.getDB().IsInFavorites(5));
		history.findViewById(R.id.hist_AddFavButton).performClick();
		assertFalse(app.getDB().IsInFavorites(5));
	}

	@Test
	public void theFavouritesScreenListsOpensRemovesAndClearsFavourites() throws Exception {
		prefs.edit().putBoolean("showArticleNearList", true).commit();
		MainActivity main = start(MainActivity.class);
		open(main, "tre", 0);
		main.findViewById(R.id.main_AddFavButton).performClick();
		open(main, "hou", 0);
		main.findViewById(R.id.main_AddFavButton).performClick();
		open(main, "ca", 1);
		main.findViewById(R.id.main_AddFavButton).performClick();
		// This is switched off before the favourites screen starts, so a click in its list opens
		// WordActivity, which follow expects.
		prefs.edit().putBoolean("showArticleNearList", false).commit();

		main.findViewById(R.id.main_FavButton).performClick();
		FavoritesActivity favorites = follow(main, FavoritesActivity.class);
		ListView list = (ListView) favorites.findViewById(R.id.hist_listView);
		// The words were added as Tree, House, Cat but are listed by word.
		assertEquals(Arrays.asList("Cat", "House", "Tree"), listed(list));

		click(list, 1);
		WordActivity word = follow(favorites, WordActivity.class);
		assertEquals("House", ((TextView) word.findViewById(R.id.word_wordtextView)).getText().toString());

		Menu menu = longPress(favorites, list, 0);
		assertEquals("Remove from favourites", menu.getItem(0).getTitle().toString());
		assertEquals("Clear favourites", menu.getItem(1).getTitle().toString());
		// Item 0 at position 0 removes Cat, id 3.
		favorites.onContextItemSelected(contextItem(0, 0));
		assertEquals(Arrays.asList("House", "Tree"), listed(list));
		assertFalse(app.getDB().IsInFavorites(3));

		favorites.onOptionsItemSelected(new RoboMenuItem(R.id.hist_submenu_deleteall));
		// Nothing is cleared until the confirmation dialog's OK is pressed.
		assertEquals(2, list.getAdapter().getCount());
		confirm();
		assertEquals(0, list.getAdapter().getCount());
		assertEquals(0, app.getDB().FetchFavorites().getCount());
	}

	@Test
	public void theHistoryScreenListsOpenedArticlesNewestFirstAndRemovesAndClearsThem() throws Exception {
		prefs.edit().putBoolean("showArticleNearList", true).commit();
		MainActivity main = start(MainActivity.class);
		open(main, "app", 0);
		open(main, "hou", 0);
		open(main, "ca", 1);
		open(main, "app", 0);

		main.findViewById(R.id.main_HistButton).performClick();
		HistoryActivity history = follow(main, HistoryActivity.class);
		ListView list = (ListView) history.findViewById(R.id.hist_listView);
		// Apple was opened twice but is listed once, on top, as the newest.
		assertEquals(Arrays.asList("Apple", "Cat", "House"), listed(list));

		longPress(history, list, 1);
		history.onContextItemSelected(contextItem(0, 1));
		assertEquals(Arrays.asList("Apple", "House"), listed(list));
		// Refilling from the database shows the removal was stored, not just made in the list.
		history.onResume();
		assertEquals(Arrays.asList("Apple", "House"), listed(list));

		history.onOptionsItemSelected(new RoboMenuItem(R.id.hist_submenu_deleteall));
		assertEquals(2, list.getAdapter().getCount());
		confirm();
		assertEquals(0, list.getAdapter().getCount());
		assertEquals(0, app.getDB().FetchHistory().getCount());

		// main is still alive, so opening Tree there adds a history entry that onResume then
		// lists.
		open(main, "tre", 0);
		history.onResume();
		assertEquals("Remove from history", longPress(history, list, 0).getItem(0).getTitle().toString());
		// Item 1 clears all history at once, without the dialog.
		history.onContextItemSelected(contextItem(1, 0));
		assertEquals(0, list.getAdapter().getCount());
	}
}
