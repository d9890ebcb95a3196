package net.fenmetro.tdartg.free;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.GestureDetector.SimpleOnGestureListener;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** An installed app: a small dict.db and the shipped fav.db in dbpath, with the helpers the tests share. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	MyApplication app;
	File dbdir;
	SharedPreferences prefs;

	@Before
	public void installDictionary() throws Exception {
		app = (MyApplication) RuntimeEnvironment.getApplication();
		prefs = PreferenceManager.getDefaultSharedPreferences(app);
		installDictionary(new File(app.getFilesDir(), "dictdir"));
	}

	void installDictionary(File dir) throws Exception {
		dbdir = dir;
		dbdir.mkdirs();
		SQLiteDatabase db = createDict(new File(dbdir, "dict.db"));
		addWord(db, 1, "apple", "Apple", "<t>ˈæpl</t> <sppart>noun</sppart><br>1. manzana;<br>2. manzano", 1);
		addWord(db, 2, "casa", "casa", "house, home", 2);
		addWord(db, 3, "cat", "Cat", "gato", 1);
		addWord(db, 4, "gato", "gato", "cat", 2);
		addWord(db, 5, "house", "House", "<sppart>noun</sppart> casa, hogar", 1);
		addWord(db, 6, "houseboat", "Houseboat", "casa flotante", 1);
		addWord(db, 7, "manzana", "manzana", "apple", 2);
		addWord(db, 8, "tree", "Tree", "árbol", 1);
		db.close();
		copyAsset("fav.db", new File(dbdir, "fav.db"));
		// runNumber 1 keeps the update check (every 30th start) out of the tests that are not about it.
		prefs.edit().putString("dbpath", dbdir.getPath()).putBoolean("basewascreated", true).putInt("runNumber", 1).commit();
	}

	static SQLiteDatabase createDict(File file) {
		file.delete();
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
		db.execSQL("CREATE TABLE dictionary (_id INTEGER PRIMARY KEY, word TEXT, caseword TEXT, descr TEXT, direction INTEGER)");
		return db;
	}

	static void addWord(SQLiteDatabase db, int id, String word, String caseword, String descr, int direction) {
		db.execSQL("INSERT INTO dictionary (_id, word, caseword, descr, direction) VALUES (?, ?, ?, ?, ?)",
				new Object[] {id, word, caseword, descr, direction});
	}

	void copyAsset(String name, File to) throws Exception {
		try (InputStream in = app.getAssets().open(name); OutputStream out = new FileOutputStream(to)) {
			in.transferTo(out);
		}
	}

	static <T extends Activity> T start(Class<T> cls) {
		return Robolectric.buildActivity(cls).setup().get();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds; background tasks get up to 30 s. */
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) {
			idle();
			Thread.sleep(50);
		}
		idle();
	}

	static String html(Activity a, int webViewId) {
		return shadowOf((WebView) a.findViewById(webViewId)).getLastLoadDataWithBaseURL().data;
	}

	static void type(Activity a, String text) {
		((EditText) a.findViewById(R.id.main_searchEdit)).setText(text);
	}

	static List<String> listed(ListView list) {
		List<String> items = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) items.add((String) list.getAdapter().getItem(i));
		return items;
	}

	static void click(ListView list, int position) {
		list.performItemClick(null, position, position);
	}

	static boolean visible(Activity a, int id) {
		return a.findViewById(id).getVisibility() == View.VISIBLE;
	}

	/** A horizontal fling of 300 px, right to left or left to right, handed to a screen's gesture listener. */
	static void fling(SimpleOnGestureListener listener, boolean rightToLeft) {
		MotionEvent from = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, rightToLeft ? 400 : 100, 300, 0);
		MotionEvent to = MotionEvent.obtain(0, 100, MotionEvent.ACTION_UP, rightToLeft ? 100 : 400, 300, 0);
		listener.onFling(from, to, rightToLeft ? -3000 : 3000, 0);
	}

	/** Makes a descrblob that the Decrypter with its zero-filled keys turns back into the text. */
	static byte[] zeroKeyBlob(String text) throws Exception {
		byte[] plain = text.getBytes("UTF-8");
		if (plain.length > 1000) throw new IllegalArgumentException("one block only");
		byte[] block = new byte[plain.length + 24];
		System.arraycopy(plain, 0, block, 0, plain.length);
		// With zero keys the decrypter rotates each block left by one byte and drops its last 24 bytes.
		byte[] blob = new byte[block.length];
		blob[0] = block[block.length - 1];
		System.arraycopy(block, 0, blob, 1, block.length - 1);
		return blob;
	}
}
