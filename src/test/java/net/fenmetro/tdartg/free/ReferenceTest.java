/*
 * Builds a fresh reference-style dict.db for each test, with sections in the structure table and
 * articles in the dictionary table linked by parentid, then switches the app into reference mode.
 * Each test closes the setup handle before the app opens the same file, so the app sees only what
 * referenceBook() and, where called, wordIndex() wrote. The tests then drive MainActivity and
 * WordActivity, or call DataBaseHelper directly. They check the order at each level, navigation
 * into a section, the path stored in history and favourites, name search, word-index search and
 * path building.
 */
package net.fenmetro.tdartg.free;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

/** The reference-book mode, on a reference-style dict.db. */
public class ReferenceTest extends AppTestBase {
	/**
	 * Open only from setup until the db.close() at the start of each test, so wordIndex() must run
	 * before that close.
	 */
	SQLiteDatabase db;

	@Before
	public void referenceBook() {
		// Deleting the file first lets openOrCreateDatabase start empty; without it the CREATE
		// TABLE statements would fail on tables already in the file.
		File file = new File(dbdir, "dict.db");
		file.delete();
		db = SQLiteDatabase.openOrCreateDatabase(file, null);
		db.execSQL("CREATE TABLE structure (_id INTEGER PRIMARY KEY, name TEXT, casename TEXT, parentid INTEGER, ordernum INTEGER, searchable TEXT)");
		db.execSQL("CREATE TABLE dictionary (_id INTEGER PRIMARY KEY, word TEXT, caseword TEXT, descr TEXT, direction INTEGER, parentid INTEGER, ordernum INTEGER, searchable TEXT)");
		// Book is the top section, with parent 0. Animals and Plants hang under it, and Mammals
		// under Animals. ordernum sets the order among siblings.
		section(1, "Book", 0, 0);
		section(2, "Animals", 1, 1);
		section(3, "Plants", 1, 2);
		section(4, "Mammals", 2, 1);
		// Within Animals, Cats (order 2) and Dogs (order 3) come after the section Mammals.
		// Introduction has order 1 under Book, yet the top level lists it after Animals and
		// Plants, because sections are listed first.
		article(1, "Cats", "Cats purr.", 2, 2);
		article(2, "Dogs", "Dogs bark.", 2, 3);
		article(3, "Trees", "Trees grow.", 3, 1);
		article(4, "Introduction", "About this book.", 1, 1);
		article(5, "Mammoth", "An extinct elephant.", 4, 1);
		// Set after the file is built and before any activity starts; the app reads it when the
		// activities are started.
		app.isreference = true;
	}

	/**
	 * name stores the lowercased form, which search matches against, and casename stores the form
	 * shown. Every row is searchable '1'.
	 */
	void section(int id, String name, int parent, int order) {
		db.execSQL("INSERT INTO structure VALUES (?, ?, ?, ?, ?, '1')", new Object[] {id, name.toLowerCase(), name, parent, order});
	}

	void article(int id, String word, String descr, int parent, int order) {
		// direction is always 0 here, and word is the lowercased form of caseword.
		db.execSQL("INSERT INTO dictionary VALUES (?, ?, ?, ?, 0, ?, ?, '1')", new Object[] {id, word.toLowerCase(), word, descr, parent, order});
	}

	/** The word index of the extended search: each word names the sections and articles it occurs in. */
	void wordIndex() {
		// Word 1 is fur and word 2 is tail. wordsindex rows are (wordid, articleid): fur is in
		// Cats, and tail is in Cats and Dogs. structwordsindex rows are (structid, wordid): fur is
		// in Mammals.
		db.execSQL("CREATE TABLE words (_id INTEGER PRIMARY KEY, word TEXT)");
		db.execSQL("CREATE TABLE wordsindex (wordid INTEGER, articleid INTEGER)");
		db.execSQL("CREATE TABLE structwords (_id INTEGER PRIMARY KEY, word TEXT)");
		db.execSQL("CREATE TABLE structwordsindex (structid INTEGER, wordid INTEGER)");
		db.execSQL("INSERT INTO words VALUES (1, 'fur'), (2, 'tail')");
		db.execSQL("INSERT INTO wordsindex VALUES (1, 1), (2, 1), (2, 2)");
		db.execSQL("INSERT INTO structwords VALUES (1, 'fur')");
		db.execSQL("INSERT INTO structwordsindex VALUES (4, 1)");
	}

	/**
	 * Collects the column from every row in cursor order, then closes the cursor, so callers must
	 * not use it afterwards.
	 */
	static List<String> rows(Cursor cur, String column) {
		List<String> names = new ArrayList<String>();
		while (cur.moveToNext()) names.add(cur.getString(cur.getColumnIndex(column)));
		cur.close();
		return names;
	}

	@Test
	public void sectionsComeBeforeArticlesAndASectionOpensItsLevelWithItsPath() {
		db.close();
		MainActivity top = start(MainActivity.class);
		ListView list = (ListView) top.findViewById(R.id.main_listView);
		// The children of Book are listed, with sections in ordernum order and then articles.
		assertEquals(Arrays.asList("Animals", "Plants", "Introduction"), listed(list));

		// Row 0 is Animals; follow() picks up the activity the click started.
		click(list, 0);
		MainActivity animals = FavoritesHistoryTest.follow(top, MainActivity.class);
		ListView level = (ListView) animals.findViewById(R.id.main_listView);
		assertEquals(Arrays.asList("Mammals", "Cats", "Dogs"), listed(level));
		assertEquals("Animals", ((TextView) animals.findViewById(R.id.main_topTextView)).getText().toString());

		// An opened article goes into history, and the star into favourites, with its path.
		click(level, 1);
		WordActivity cats = FavoritesHistoryTest.follow(animals, WordActivity.class);
		assertEquals("Animals", ((TextView) cats.findViewById(R.id.word_TitleTextView)).getText().toString());
		cats.findViewById(R.id.word_AddFavButton).performClick();
		// The stored caseword is the path, then "  |  ", then the article's own name.
		assertEquals(Arrays.asList("Animals  |  Cats"), rows(app.getDB().FetchHistory(), "caseword"));
		assertEquals(Arrays.asList("Animals  |  Cats"), rows(app.getDB().FetchFavorites(), "caseword"));
	}

	@Test
	public void searchByNameFindsASectionAndAnArticle() {
		db.close();
		MainActivity top = start(MainActivity.class);
		// "mam" is a prefix of the lowercased section name mammals and of the article word
		// mammoth; the section is listed first.
		type(top, "mam");
		assertEquals(Arrays.asList("Mammals", "Mammoth"), listed((ListView) top.findViewById(R.id.main_listView)));
	}

	@Test
	public void searchThroughTheWordIndexFindsASectionAndAnArticle() {
		wordIndex();
		db.close();
		MainActivity top = start(MainActivity.class);
		// "fu" is a prefix of fur, which indexes the section Mammals (4) and the article Cats (1).
		type(top, "fu");
		assertEquals(Arrays.asList("Mammals", "Cats"), listed((ListView) top.findViewById(R.id.main_listView)));
		// Text with no word in it finds nothing.
		type(top, "!!");
		assertEquals(Arrays.asList(), listed((ListView) top.findViewById(R.id.main_listView)));
	}

	@Test
	public void theWordIndexSearchNeedsEveryWordAndSkipsPunctuation() {
		wordIndex();
		db.close();
		DataBaseHelper helper = app.getDB();
		// The brackets and comma are dropped, leaving "ta", a prefix of tail, which is indexed in
		// articles 1 and 2.
		assertEquals(Arrays.asList("Cats", "Dogs"), rows(helper.fetchReferenceArticlesBySrchQuery("(ta),"), "caseword"));
		// "!!" contributes no word. Only Cats has both fur and tail.
		assertEquals(Arrays.asList("Cats"), rows(helper.fetchReferenceArticlesBySrchQuery("fur !! tail"), "caseword"));
		// Mammals is indexed only under fur, so requiring tail as well leaves no section.
		assertEquals(Arrays.asList(), rows(helper.fetchReferenceStructBySrchQuery("fur tail"), "casename"));
	}

	@Test
	public void thePathJoinsTheAncestorsBelowTheTopSection() {
		db.close();
		DataBaseHelper helper = app.getDB();
		// For Mammals the walk goes 4 → 2 → 1. Book, the top section, is dropped, and the rest are
		// joined from the top down.
		assertEquals("Animals  |  Mammals", helper.getPathString(4));
		assertEquals("Animals", helper.getPathString(2));
		// The top section, id 0 and an unknown id all give an empty path.
		assertEquals("", helper.getPathString(1));
		assertEquals("", helper.getPathString(0));
		assertEquals("", helper.getPathString(99));
	}
}
