/*
 * Robolectric tests of the install screen against a DictServer that serves a temporary folder.
 * Before each test the folder gets version 1 of the dictionary and its dictshortinfo.xml, copied
 * from the stubs folder. Preferences are cleared first, so each test starts as a fresh install
 * unless it installs a dictionary itself. The update tests rewrite the served info file to
 * announce version 2 with a one-word dictionary.
 */
package net.fenmetro.tdartg.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Environment;
import android.view.Menu;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import dictserver.DictServer;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

/** Install the dictionary from the server, and update it when the server has a newer one. */
public class InstallTest extends AppTestBase {
	/**
	 * Each test gets a new folder as the server's root, so files one test deletes or adds never
	 * reach another.
	 */
	@Rule
	public TemporaryFolder served = new TemporaryFolder();
	DictServer server;
	File site;

	@Before
	public void serve() throws Exception {
		site = new File(served.getRoot(), "dicts/tdartg");
		// The stub paths are relative to the working directory the tests run in.
		copy(new File("stubs/data/dicts/tdartg/1/dict.db.zip"), new File(site, "1/dict.db.zip"));
		copy(new File("stubs/data/dicts/tdartg/dictshortinfo.xml"), new File(site, "dictshortinfo.xml"));
		server = new DictServer(served.getRoot(), 80);
		// A mounted card makes card memory available to the install screen.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// A fresh install: nothing stored yet.
		prefs.edit().clear().commit();
	}

	@After
	public void stopServer() {
		// The server is stopped after every test, since each test starts its own.
		server.stop();
	}

	static void copy(File from, File to) throws Exception {
		to.getParentFile().mkdirs();
		// Files.copy without options throws if the target exists, and it does not create parent
		// folders, so they are made first.
		Files.copy(from.toPath(), to.toPath());
	}

	static String text(DBCopyActivity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Clicks Install and waits until the download task has finished. */
	static Intent install(DBCopyActivity copy) throws Exception {
		Button install = (Button) copy.findViewById(R.id.dbc_buttonInstall);
		install.performClick();
		// waitFor gives the task up to 30 s, and the result is null when the screen started
		// nothing.
		waitFor(() -> !copy.isDownloading);
		return shadowOf(copy).getNextStartedActivity();
	}

	@Test
	public void aFreshInstallDownloadsUnpacksAndOpensTheDictionary() throws Exception {
		DBCopyActivity copy = start(DBCopyActivity.class);
		assertTrue(text(copy, R.id.dbc_zipsizetext).startsWith(app.getString(R.string.downloadvolume)));
		assertTrue(text(copy, R.id.dbc_sdfreetext).endsWith(app.getString(R.string.mbfree)));
		// The phone memory is measured where the dictionary would go, the app's data folder.
		assertTrue(text(copy, R.id.dbc_phonefreetext).endsWith(app.getString(R.string.mbfree)));
		assertTrue(copy.findViewById(R.id.dbc_buttonInstall).isEnabled());

		Intent next = install(copy);
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		String dbpath = prefs.getString("dbpath", "");
		assertTrue(prefs.getBoolean("basewascreated", false));
		assertTrue(new File(dbpath, "dict.db").isFile());
		assertTrue(new File(dbpath, "fav.db").isFile());
		// The downloaded zip is removed once it has been unpacked.
		assertFalse(new File(dbpath, "dict.db.zip").exists());

		MainActivity main = start(MainActivity.class);
		type(main, "hou");
		// Lowercase entries show that the served dictionary is the one opened, not the capitalised
		// one AppTestBase writes.
		assertEquals(Arrays.asList("house", "houseboat"), listed((ListView) main.findViewById(R.id.main_listView)));
	}

	@Test
	public void aFileMissingOnTheServerShowsTheErrorAndEnablesInstallAgain() throws Exception {
		// With the zip gone, the download fails and the error path runs.
		new File(site, "1/dict.db.zip").delete();
		DBCopyActivity copy = start(DBCopyActivity.class);

		assertNull(install(copy));
		assertEquals(app.getString(R.string.copydberror), text(copy, R.id.dbc_status));
		assertEquals(app.getString(R.string.install), text(copy, R.id.dbc_buttonInstall));
		assertTrue(copy.findViewById(R.id.dbc_buttonInstall).isEnabled());
		// No dbpath is stored, so the app still has no dictionary.
		assertEquals("", prefs.getString("dbpath", ""));
	}

	@Test
	public void cancelStopsTheDownloadWithoutWaitingOnTheScreen() throws Exception {
		// The download task waits in AsyncTask's queue behind another, so Cancel comes before it starts.
		CountDownLatch queueBusy = new CountDownLatch(1);
		// AsyncTask.execute uses the serial executor, so this blocked task holds the queue until
		// the latch is released.
		AsyncTask.execute(() -> {
			try { queueBusy.await(); } catch (InterruptedException e) { }
		});
		DBCopyActivity copy = start(DBCopyActivity.class);
		Button install = (Button) copy.findViewById(R.id.dbc_buttonInstall);
		install.performClick();
		// While downloading, the same button serves as Cancel.
		assertEquals(app.getString(R.string.cancel), install.getText().toString());
		long before = System.nanoTime();
		install.performClick();
		long took = System.nanoTime() - before;
		queueBusy.countDown();
		// The latch is released only after this measurement, so if Cancel waited for the queued
		// task it would block past the 5 s bound.
		assertTrue(took < 5_000_000_000L);
		// Polls until the button is enabled again, which the checks below depend on.
		waitFor(() -> install.isEnabled());

		assertEquals(app.getString(R.string.cancelled), text(copy, R.id.dbc_status));
		assertEquals(app.getString(R.string.install), install.getText().toString());
		assertFalse(copy.isDownloading);
		assertNull(shadowOf(copy).getNextStartedActivity());
	}

	/** An install screen whose phone memory, the app's data folder, can't be had. */
	public static class NoPhoneMemoryCopyActivity extends DBCopyActivity {
		@Override
		public Context getBaseContext() {
			// Only getFilesDir is changed, and the wrapper passes every other call to the real
			// base context.
			return new ContextWrapper(super.getBaseContext()) {
				@Override
				public File getFilesDir() {
					// A path that does not exist, so the screen reports phone memory as
					// unavailable.
					return new File("/nonexistent/files");
				}
			};
		}
	}

	@Test
	public void withNoUsableStorageInstallIsDisabled() {
		// With the card removed as well, neither memory is usable.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		DBCopyActivity copy = start(NoPhoneMemoryCopyActivity.class);
		assertEquals(app.getString(R.string.cardmemnotavailable), text(copy, R.id.dbc_sdfreetext));
		assertEquals(app.getString(R.string.phonememnotavailable), text(copy, R.id.dbc_phonefreetext));
		assertFalse(copy.findViewById(R.id.dbc_buttonInstall).isEnabled());
	}

	@Test
	public void resumingTheApplicationWithoutADatabaseOpensTheInstallScreen() {
		app.getDB().close();
		app.onResume();
		// The install screen is started from the application, so the app's shadow records it.
		assertEquals(DBCopyActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	/** Puts version 2 on the server, its dictionary with a word that version 1 lacks, and returns its zip. */
	File serveVersion2() throws Exception {
		// The new dictionary is built in the root, outside the served site, and only its zipped
		// copy is served.
		File newdb = new File(served.getRoot(), "dict.db");
		SQLiteDatabase db = createDict(newdb);
		addWord(db, 1, "zebra", "Zebra", "cebra", 1);
		db.close();
		File zip = new File(site, "2/dict.db.zip");
		zip.getParentFile().mkdirs();
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			out.putNextEntry(new ZipEntry("dict.db"));
			// The archive holds one entry, dict.db, with the new file's bytes.
			out.write(Files.readAllBytes(newdb.toPath()));
		}
		// Plain text replacements: "dbversion">1< becomes "dbversion">2<, and the two size fields,
		// which the stub holds with the same values as the app's dictdbsize and dictdbzipsize
		// strings, get the new files' lengths. A pattern that does not match leaves the text
		// unchanged without any error.
		String info = new String(Files.readAllBytes(new File(site, "dictshortinfo.xml").toPath()), StandardCharsets.UTF_8)
				.replace("\"dbversion\">1<", "\"dbversion\">2<")
				.replace("\"dictdbsize\">" + app.getString(R.string.dictdbsize) + "<", "\"dictdbsize\">" + newdb.length() + "<")
				.replace("\"dictdbzipsize\">" + app.getString(R.string.dictdbzipsize) + "<", "\"dictdbzipsize\">" + zip.length() + "<");
		Files.write(new File(site, "dictshortinfo.xml").toPath(), info.getBytes(StandardCharsets.UTF_8));
		return zip;
	}

	static void assertZebraIsListed() {
		MainActivity main = start(MainActivity.class);
		type(main, "ze");
		// Zebra is the one word in version 2.
		assertEquals(Arrays.asList("Zebra"), listed((ListView) main.findViewById(R.id.main_listView)));
	}

	@Test
	public void aFreshInstallWhileTheServerIsAVersionAheadInstallsTheNewerOne() throws Exception {
		serveVersion2();
		DBCopyActivity copy = start(DBCopyActivity.class);
		// No update step is needed, because the fresh install takes the version the server lists.
		assertEquals(MainActivity.class.getName(), install(copy).getComponent().getClassName());
		assertZebraIsListed();
	}

	@Test
	public void aNewerVersionOnTheServerIsOfferedAndInstalled() throws Exception {
		File zip = serveVersion2();
		// Version 1 is installed where the install screen puts it, on the memory card.
		installDictionary(new File(Environment.getExternalStorageDirectory(), "Android/data/" + app.getPackageName()));
		// Unlike the 1 that AppTestBase stores, 0 makes this start run the update check.
		prefs.edit().putInt("runNumber", 0).commit();

		// The first start with a connection checks the server.
		MainActivity main = start(MainActivity.class);
		// The check runs in the background, so waitFor polls the looper until its dialog appears.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.upd_dialog_message), shadowOf(dialog).getMessage().toString());
		assertEquals(2, prefs.getInt("updated_dbversion", 0));
		assertEquals(zip.length(), prefs.getInt("updated_dictdbzipsize", 0));
		assertEquals("admob-sample", prefs.getString("AdmobID", ""));
		Menu menu = new RoboMenu(main);
		main.onCreateOptionsMenu(menu);
		main.onPrepareOptionsMenu(menu);
		// onPrepareOptionsMenu shows the update item once an update is known.
		assertTrue(menu.findItem(R.id.main_submenu_updatedb).isVisible());

		// Never stops the checks; the menu's update item offers it again, and OK reinstalls.
		dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		idle();
		assertFalse(prefs.getBoolean("checkDBUpdates", true));
		main.onOptionsItemSelected(menu.findItem(R.id.main_submenu_updatedb));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// Accepting deletes the installed dict.db before the install screen is started.
		assertFalse(new File(dbdir, "dict.db").exists());
		Intent reinstall = shadowOf(main).getNextStartedActivity();
		assertEquals(DBCopyActivity.class.getName(), reinstall.getComponent().getClassName());

		// Built from the started intent, so the screen gets whatever that intent carries.
		DBCopyActivity copy = Robolectric.buildActivity(DBCopyActivity.class, reinstall).setup().get();
		assertEquals(MainActivity.class.getName(), install(copy).getComponent().getClassName());
		assertEquals(0, prefs.getInt("updated_dbversion", -1));
		// The -1 defaults prove both values were written back as 0, not removed.
		assertEquals(0, prefs.getInt("updated_dictdbzipsize", -1));
		assertZebraIsListed();
	}
}
