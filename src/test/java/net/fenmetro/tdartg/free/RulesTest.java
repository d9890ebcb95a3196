/*
 * Exercises the app object and its helpers mostly without going through a screen. prepareArticle
 * and BuildJavascriptsForWords turn article markup into coloured HTML with clickable words.
 * setWordToLocate and getWordToLocate hand a search word over once. AdsHelper is fed its networks'
 * listener callbacks directly to move it through its waterfall. CheckUpdate reads an info file
 * served over local HTTP by DictServer. Preferences are written through prefs before the call they
 * are meant to affect.
 */
package net.fenmetro.tdartg.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdView;
import com.inmobi.androidsdk.IMAdView;
import com.millennialmedia.android.MMAdView;
import com.millennialmedia.android.MMException;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubView;

import dictserver.DictServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The rules the screens rest on: article markup, word links, word locate, the ad waterfall and the update check. */
public class RulesTest extends AppTestBase {
	/**
	 * A fresh folder for each test, holding the info file that the server serves.
	 */
	@Rule
	public TemporaryFolder served = new TemporaryFolder();

	@Test
	public void prepareArticleColoursTheMarkupByTheme() {
		// With no listTheme set, the blue resources are used. The sample holds each kind of
		// markup: <t> and <tr> get square brackets, <num> is coloured, a numbered item after <br>
		// is coloured, a lettered item inside <i> is coloured, and braces are coloured.
		String html = app.prepareArticle("<t>a</t><tr>b</tr><num>n</num><br>1) one <i>c) see</i> {abc}", false);
		assertTrue(html.contains("<font color=" + app.getString(R.string.bluesynonim) + ">[a]</font>"));
		assertTrue(html.contains("<font color=" + app.getString(R.string.bluesynonim) + ">[b]</font><br />"));
		assertTrue(html.contains("<font color=" + app.getString(R.string.bluenum) + ">n</font>"));
		assertTrue(html.contains("<br><font color=" + app.getString(R.string.blueb2) + ">1) </font>one"));
		assertTrue(html.contains("<i><font color=" + app.getString(R.string.blueb3) + ">c)</font> see</i>"));
		assertTrue(html.contains("<font color=" + app.getString(R.string.blueb1) + ">{abc}</font>"));
		// These are the defaults: 14pt text, plus the embedded font's @font-face rule.
		assertTrue(html.contains("font-size: 14.0pt"));
		assertTrue(html.contains("@font-face"));

		// Theme 1 is the first case: its colours win over the cases it runs on into.
		prefs.edit().putString("listTheme", "1").putBoolean("useEmbeddedFont", false).commit();
		html = app.prepareArticle("<t>a</t>", false);
		assertTrue(html.contains("<font color=" + app.getString(R.string.blacksynonim) + ">[a]</font>"));
		assertTrue(html.contains("<body bgcolor=\"" + app.getString(R.string.blackbg) + "\">"));
		assertFalse(html.contains("@font-face"));

		// A theme outside 1 to 8 colours nothing.
		prefs.edit().putString("listTheme", "9").commit();
		html = app.prepareArticle("<t>a</t>", false);
		// The tags are left untouched, and the body falls back to black text.
		assertTrue(html.contains("<t>a</t>"));
		assertTrue(html.contains("color:#000000;"));
	}

	@Test
	public void wordLinksFollowTheSettingAndTheBuild() {
		// With contextWordSearch left at its default and the second argument true, words become
		// findword links.
		assertTrue(app.prepareArticle("cat", true).contains("android.findword('cat')"));
		prefs.edit().putBoolean("contextWordSearch", false).commit();
		assertFalse(app.prepareArticle("cat", true).contains("findword"));
		prefs.edit().putBoolean("contextWordSearch", true).commit();
		// Reference mode turns the links off even with the setting on.
		app.isreference = true;
		assertFalse(app.prepareArticle("cat", true).contains("findword"));
	}

	@Test
	public void buildJavascriptsForWordsLinksWordsOutsideTagsTranscriptionsAndEntities() {
		// The lone "a" gets no span. "cat," keeps its comma in the shown text, but the call gets
		// cat. The [kæt] transcription, the tag and its attribute, and &amp; are left as they are.
		// For "(big)", big is passed and "big)" is wrapped.
		String html = app.BuildJavascriptsForWords("a cat, [kæt] <b class=\"x\">dog</b><i>&amp;</i> (big)");
		assertTrue(html.startsWith("a <span onclick=\"android.findword('cat');\">cat,</span>"));
		assertTrue(html.contains(" [kæt] <b class=\"x\"><span onclick=\"android.findword('dog');\">dog</span></b>"));
		assertTrue(html.contains("<i>&amp;</i>"));
		assertTrue(html.endsWith("findword('big');\">big)</span>"));

		// Only the first 2000 characters, cut back to a space, get links; the rest is copied as it is.
		StringBuilder text = new StringBuilder();
		// 500 copies of "word " make 2500 characters. Index 1999 is the space after the 400th
		// word, so the cut at 2000 falls back to it.
		for (int i = 0; i < 500; i++) text.append("word ");
		html = app.BuildJavascriptsForWords(text.toString());
		assertTrue(html.contains("findword('word')"));
		// After the last linked word, the text from index 1999 (that space) onwards is appended
		// unchanged.
		assertTrue(html.endsWith("</span>" + text.substring(1999)));
	}

	@Test
	public void aWordToLocateIsShortenedToItsLongestKnownPrefixOnce() {
		// The word is trimmed and found as an entry, so the entry is returned and no word is left
		// pending.
		assertEquals("casa", app.setWordToLocate(" casa ").getCaseWord());
		assertFalse(app.haveWordToLocate());

		// "Houseboats" is not an entry, so null is returned and its longest known prefix,
		// "Houseboat", is held. getWordToLocate hands it over once and then returns "".
		assertNull(app.setWordToLocate("Houseboats"));
		assertTrue(app.haveWordToLocate());
		assertEquals("Houseboat", app.getWordToLocate());
		assertEquals("", app.getWordToLocate());

		// With no known prefix, nothing is held.
		assertNull(app.setWordToLocate("qqq"));
		assertEquals("", app.getWordToLocate());
	}

	/**
	 * parent receives the network views; offer is the banner for the full version.
	 */
	LinearLayout parent;
	LinearLayout offer;

	/**
	 * Lower numbers form earlier tiers. The priorities must be stored before freeApp, which builds
	 * the first tier into parent.
	 */
	AdsHelper ads(int admob, int mmedia, int mopub, int inmobi) {
		prefs.edit().putInt("AdmobPriority", admob).putInt("MMediaPriority", mmedia).putInt("MopubPriority", mopub)
				.putInt("InmobiPriority", inmobi).commit();
		MainActivity main = start(MainActivity.class);
		parent = new LinearLayout(main);
		offer = new LinearLayout(main);
		AdsHelper ads = new AdsHelper();
		ads.freeApp(parent, offer, main);
		return ads;
	}

	View shown(Class<? extends View> network) {
		for (int i = 0; i < parent.getChildCount(); i++) {
			if (network.isInstance(parent.getChildAt(i))) return parent.getChildAt(i);
		}
		return null;
	}

	@Test
	public void theAdWaterfallClimbsATierOnlyWhenTheWholeTierFailed() {
		// The tiers are Admob, then MMedia and MoPub, then InMobi. At first only Admob is asked,
		// and the offer stays visible.
		AdsHelper ads = ads(1, 2, 2, 3);
		assertEquals(1, parent.getChildCount());
		assertEquals(View.VISIBLE, offer.getVisibility());

		// Admob's failure completes tier 1, so both tier-2 views are added, making 3 children.
		ads.onAdFailedToLoad(3);
		assertEquals(3, parent.getChildCount());
		// MMedia is still pending, so MoPub's failure alone does not climb.
		ads.onBannerFailed((MoPubView) shown(MoPubView.class), MoPubErrorCode.NO_FILL);
		assertEquals(3, parent.getChildCount());
		// The whole of tier 2 has now failed, so InMobi is added as the fourth child.
		ads.requestFailed((MMAdView) shown(MMAdView.class), new MMException("no ad"));
		assertEquals(4, parent.getChildCount());

		// A loaded ad is shown and the offer banner is hidden.
		ads.onAdRequestCompleted((IMAdView) shown(IMAdView.class));
		assertEquals(View.VISIBLE, shown(IMAdView.class).getVisibility());
		assertEquals(View.GONE, offer.getVisibility());
	}

	@Test
	public void theLoadedNetworkWithTheHighestWeightIsShown() {
		// With equal priorities all four networks are asked at once. The steps show Admob outranks
		// MMedia and InMobi, and MMedia outranks MoPub. InMobi's load after Admob's leaves InMobi
		// hidden.
		AdsHelper ads = ads(1, 1, 1, 1);
		assertEquals(4, parent.getChildCount());
		ads.onBannerLoaded((MoPubView) shown(MoPubView.class));
		assertEquals(View.VISIBLE, shown(MoPubView.class).getVisibility());
		ads.requestCompleted((MMAdView) shown(MMAdView.class));
		assertEquals(View.VISIBLE, shown(MMAdView.class).getVisibility());
		assertEquals(View.GONE, shown(MoPubView.class).getVisibility());
		ads.onAdLoaded();
		ads.onAdRequestCompleted((IMAdView) shown(IMAdView.class));
		assertEquals(View.VISIBLE, shown(AdView.class).getVisibility());
		assertEquals(View.GONE, shown(MMAdView.class).getVisibility());
		assertEquals(View.GONE, shown(IMAdView.class).getVisibility());
	}

	/**
	 * Writes the info file where the server serves it and runs chk against a live server. The
	 * server is stopped in finally, so its port is freed even when chk throws.
	 */
	int check(String info) throws Exception {
		File file = new File(served.getRoot(), "dicts/tdartg/dictshortinfo.xml");
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), info.getBytes(StandardCharsets.UTF_8));
		DictServer server = new DictServer(served.getRoot(), 80);
		try {
			return new CheckUpdate(app).chk(new AdsHelper());
		} finally {
			server.stop();
		}
	}

	@Test
	public void theUpdateCheckReadsAGoodInfoFileAndRejectsABrokenOne() throws Exception {
		// The info file from the repository's data folder gives 0, and no update is recorded.
		String good = new String(Files.readAllBytes(new File("stubs/data/dicts/tdartg/dictshortinfo.xml").toPath()), StandardCharsets.UTF_8);
		assertEquals(0, check(good));
		assertEquals(0, prefs.getInt("updated_dbversion", 0));

		// newer raises dbversion from 1 to 3 and sets dictdbsize to 20000.
		String newer = good.replace("\"dbversion\">1<", "\"dbversion\">3<").replace("\"dictdbsize\">" + app.getString(R.string.dictdbsize) + "<", "\"dictdbsize\">20000<");
		// A file cut short (with no closing tag) and a version that is not a number are both
		// rejected: chk returns 0 and nothing is stored.
		assertEquals(0, check(newer.replace("</resources>", "")));
		assertEquals(0, check(newer.replace("\"dbversion\">3<", "\"dbversion\">three<")));
		assertEquals(0, prefs.getInt("updated_dbversion", 0));

		// An accepted newer file returns its version and stores the version, the size and the zip
		// size, which here is the unchanged resource value.
		assertEquals(3, check(newer));
		assertEquals(3, prefs.getInt("updated_dbversion", 0));
		assertEquals(20000, prefs.getInt("updated_dictdbsize", 0));
		assertEquals(Integer.parseInt(app.getString(R.string.dictdbzipsize)), prefs.getInt("updated_dictdbzipsize", 0));
	}
}
