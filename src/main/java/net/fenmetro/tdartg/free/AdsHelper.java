/*
 * Chooses one banner from four ad networks (AdMob, InMobi, Millennial Media, MoPub) and shows it
 * inside a host layout, or shows an offer layout when none loads. freeApp loads each network's
 * priority, weight and ad unit id from default shared preferences, or from string resources, and
 * then calls GetAds. GetAds requests every network in the next priority tier that has not yet been
 * tried. Each load callback marks its network as received and calls setAdsVisibility, which shows
 * the loaded network with the largest weight. Each failure callback moves on to the next tier once
 * the rest of its tier has answered and nothing has loaded. getXMLAdsData overwrites these
 * settings from downloaded XML and saves them, and freeApp or paidApp must run first so the
 * layouts and activity are stored.
 */
package net.fenmetro.tdartg.free;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.inmobi.androidsdk.IMAdListener;
import com.inmobi.androidsdk.IMAdRequest;
import com.inmobi.androidsdk.IMAdView;
import com.millennialmedia.android.MMAd;
import com.millennialmedia.android.MMAdView;
import com.millennialmedia.android.MMException;
import com.millennialmedia.android.MMRequest;
import com.millennialmedia.android.MMSDK;
import com.millennialmedia.android.RequestListener;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubView;

public class AdsHelper extends AdListener implements MoPubView.BannerAdListener, IMAdListener, RequestListener {

    private MoPubView moPubView;
    private IMAdView imAdView;
    private AdView adView;
    private MMAdView mmAdView;

    /**
     * Lower numbers are requested first, and networks with equal priority form one tier that is
     * requested together. A priority below 1 is never requested, because GetAds starts its tier
     * search at 1.
     */
    int AdmobPriority, MMediaPriority, InmobiPriority, MopubPriority;
    /**
     * Weights only decide among networks that have already loaded. The largest positive weight
     * wins, and a weight of 0 or less never wins.
     */
    int AdmobWeight, MMediaWeight, InmobiWeight, MopubWeight;
    String AdmobID = "", InmobiID = "", MMediaID = "", MopubID320 = "", MopubID728 = "";
    /**
     * Per-network state: 0 means no answer yet, 1 means loaded and -1 means failed. Nothing resets
     * these values to 0.
     */
    int AdmobRecieved = 0, MopubRecieved = 0, InmobiRecieved = 0, MMediaRecieved = 0;
    /**
     * Each flag is set when that network's view is created and requested. GetAds uses them to find
     * the highest tier already tried.
     */
    Boolean AdmobRequested = false, MopubRequested = false, InmobiRequested = false, MMediaRequested = false;

    /**
     * Stored by freeApp or paidApp. Every request method and setAdsVisibility uses these, so one
     * of those two methods must run first.
     */
    Activity activityGlobal;
    LinearLayout parentLayoutGlobal;
    LinearLayout offerFullLayoutGlobal;
    
    /**
     * Ad unit codes passed to the IMAdView constructor, picked by screen size in getInmobiAds.
     */
    static final int INMOBI_AD_UNIT_320X50 = 15;
    static final int INMOBI_AD_UNIT_728X90 = 11;

    /**
     * Banner sizes in density-independent pixels. getInmobiAds, getMMediaAds and canFit convert
     * them to pixels.
     */
    private static final int BANNER_AD_HEIGHT = 50;
    private static final int BANNER_AD_WIDTH = 320;
    private static final int IAB_LEADERBOARD_WIDTH = 728;
    private static final int IAB_LEADERBOARD_HEIGHT = 90;
    private static final int MED_BANNER_WIDTH = 480;
    private static final int MED_BANNER_HEIGHT = 60;


    //--- Mopub banner listener
    @Override
    public void onBannerLoaded(MoPubView banner) {
        // Marks MoPub as loaded, then picks again which loaded banner to show by weight.
        MopubRecieved = 1;
        setAdsVisibility();
    }

    @Override
    public void onBannerFailed(MoPubView banner, MoPubErrorCode errorCode) {
        // Fails over only when no other network in MoPub's tier is still waiting (state 0) and no
        // network has loaded. With the default priorities, MoPub and InMobi share tier 2. If MoPub
        // fails while InMobi is still pending, nothing happens here, and InMobi's own failure
        // callback later moves on.
        MopubRecieved = -1;
        
        Boolean loadNextTier = true;
        if(MopubPriority == AdmobPriority && AdmobRecieved == 0) loadNextTier = false;
        if(MopubPriority == MMediaPriority && MMediaRecieved == 0) loadNextTier = false;
        if(MopubPriority == InmobiPriority && InmobiRecieved == 0) loadNextTier = false;

        // GetAds resumes after the highest tier already requested. So this call asks for the next
        // tier, or, if no tier is left, only refreshes the display to the offer layout.
        if(loadNextTier && InmobiRecieved != 1 && AdmobRecieved != 1 && MMediaRecieved != 1) this.GetAds();
    }

    @Override
    public void onBannerClicked(MoPubView banner) {
    }

    @Override
    public void onBannerExpanded(MoPubView banner) {
    }

    @Override
    public void onBannerCollapsed(MoPubView banner) {
    }

    public void create() {
        
    }

    /**
     * Releases the MoPub, InMobi and AdMob views, skipping any that were never created.
     */
    public void destroy() {
        if (moPubView != null) {
            moPubView.destroy();
        }
        if (imAdView != null) {
            imAdView.destroy();
        }
        if (adView != null) {
            adView.destroy();
        }
    }

    /**
     * Paid mode stores the layouts and activity, then hides both the ad area and the offer layout
     * without requesting any ads.
     */
    public void paidApp(LinearLayout parentLayout, LinearLayout offerFullLayout, Activity ac) {
        parentLayoutGlobal = parentLayout;
        offerFullLayoutGlobal = offerFullLayout;
        activityGlobal = ac;

        parentLayout.setVisibility(View.GONE);
        offerFullLayout.setVisibility(View.GONE);
    }

    public void freeApp(LinearLayout parentLayout, LinearLayout offerFullLayout, Activity ac) {
        parentLayoutGlobal = parentLayout;
        offerFullLayoutGlobal = offerFullLayout;
        activityGlobal = ac;

        // The defaults put AdMob and Millennial Media in tier 1 and MoPub and InMobi in tier 2.
        // The default weights are AdMob 4, Millennial Media 3, InMobi 2 and MoPub 1.
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activityGlobal);
        MopubPriority = sharedPreferences.getInt("MopubPriority", 2);
        MMediaPriority = sharedPreferences.getInt("MMediaPriority", 1);
        AdmobPriority = sharedPreferences.getInt("AdmobPriority", 1);
        InmobiPriority = sharedPreferences.getInt("InmobiPriority", 2);
        
        MopubWeight = sharedPreferences.getInt("MopubWeight", 1);
        MMediaWeight = sharedPreferences.getInt("MMediaWeight", 3);
        AdmobWeight = sharedPreferences.getInt("AdmobWeight", 4);
        InmobiWeight = sharedPreferences.getInt("InmobiWeight", 2);
        
        MopubID320 = sharedPreferences.getString("MopubID320", "");
        // A missing or empty saved id falls back to the bundled string resource, and the same
        // applies to each id below.
        if (MopubID320.equals("")) {
            MopubID320 = activityGlobal.getString(R.string.mopub_publisher_id_320);
        }
        MopubID728 = sharedPreferences.getString("MopubID728", "");
        if (MopubID728.equals("")) {
            MopubID728 = activityGlobal.getString(R.string.mopub_publisher_id_728);
        }
        AdmobID = sharedPreferences.getString("AdmobID", "");
        if (AdmobID.equals("")) {
            AdmobID = activityGlobal.getString(R.string.admob_publisher_id);
        }
        InmobiID = sharedPreferences.getString("InmobiID", "");
        if (InmobiID.equals("")) {
            InmobiID = activityGlobal.getString(R.string.inmobi_publisher_id);
        }
        MMediaID = sharedPreferences.getString("MMediaID", "");
        if (MMediaID.equals("")) {
            MMediaID = activityGlobal.getString(R.string.mmedia_publisher_id);
        }


        //finds which ads to show -------------------------------------------------------------------
        this.GetAds();
    }


    //--- Mmedia Listener
    @Override
    public void requestCompleted(MMAd ad) {
        // Marks Millennial Media as loaded, then picks again which banner to show.
        MMediaRecieved = 1;
        setAdsVisibility();
    }

    @Override
    public void requestFailed(MMAd ad, MMException exception) {
        // Uses the same tier-advance rule as the MoPub failure handler. With the defaults,
        // Millennial Media and AdMob form tier 1. When the second of them fails, both are -1 and
        // nothing has loaded, so GetAds requests tier 2.
        MMediaRecieved = -1;
        Boolean loadNextTier = true;
        if(MMediaPriority == MopubPriority && MopubRecieved == 0) loadNextTier = false;
        if(MMediaPriority == InmobiPriority && InmobiRecieved == 0) loadNextTier = false;
        if(MMediaPriority == AdmobPriority && AdmobRecieved == 0) loadNextTier = false;

        if(loadNextTier && InmobiRecieved != 1 && MopubRecieved != 1 && AdmobRecieved != 1) this.GetAds();
    }

    @Override
    public void MMAdOverlayClosed(MMAd ad) {
    }

    @Override
    public void MMAdOverlayLaunched(MMAd ad) {
    }

    @Override
    public void onSingleTap(MMAd ad) {
    }
    
    @Override
    public void MMAdRequestIsCaching(MMAd ad) {
    }
    
    
    //--- Inmobi Listener
    @Override
    public void onAdRequestCompleted(IMAdView adView) {
        // Marks InMobi as loaded, then picks again which banner to show.
        InmobiRecieved = 1;
        setAdsVisibility();
    }

    @Override
    public void onAdRequestFailed(IMAdView adView, IMAdRequest.ErrorCode errorCode) {
        // Uses the same failover rule, applied to InMobi's tier.
        InmobiRecieved = -1;
        Boolean loadNextTier = true;
        if(InmobiPriority == MopubPriority && MopubRecieved == 0) loadNextTier = false;
        if(InmobiPriority == MMediaPriority && MMediaRecieved == 0) loadNextTier = false;
        if(InmobiPriority == AdmobPriority && AdmobRecieved == 0) loadNextTier = false;

        if(loadNextTier && AdmobRecieved != 1 && MopubRecieved != 1 && MMediaRecieved != 1) this.GetAds();
    }

    @Override
    public void onShowAdScreen(IMAdView adView) {
    }
    
    @Override
    public void onDismissAdScreen(IMAdView adView) {
    }
    
    @Override
    public void onLeaveApplication(IMAdView adView) {
    }
    
    
    //--- Admob listener
    @Override
    public void onAdLoaded() {
        // Marks AdMob as loaded, then picks again which banner to show.
        AdmobRecieved = 1;
        setAdsVisibility();
    }

    @Override
    public void onAdFailedToLoad(int errorCode) {
        // Uses the same failover rule, applied to AdMob's tier.
        AdmobRecieved = -1;
        Boolean loadNextTier = true;
        if(AdmobPriority == MMediaPriority && MMediaRecieved == 0) loadNextTier = false;
        if(AdmobPriority == InmobiPriority && InmobiRecieved == 0) loadNextTier = false;
        if(AdmobPriority == MopubPriority && MopubRecieved == 0) loadNextTier = false;

        if(loadNextTier && InmobiRecieved != 1 && MopubRecieved != 1 && MMediaRecieved != 1) this.GetAds();
    }

    @Override
    public void onAdOpened() {
    }
    
    @Override
    public void onAdClosed() {
    }
    
    @Override
    public void onAdLeftApplication() {
    }
    
    
    //----------------- Get Ads functions
    public boolean setAdsVisibility() {
        // At most one of the four flags ends up true. A later network replaces the choice only
        // with a strictly larger weight, so ties go to the earlier check, in the order AdMob,
        // MoPub, InMobi, Millennial Media. Example: if AdMob (4) and Millennial Media (3) have
        // both loaded, AdMob is shown.
        boolean ashow = false,mashow = false,ishow = false,mmashow = false;
        int bstw = 0;
        
        if(AdmobRecieved == 1 && AdmobWeight > bstw){
            ashow = true; mashow = false; ishow = false; mmashow = false;
            bstw =  AdmobWeight;
        }
        if(MopubRecieved == 1 && MopubWeight > bstw){
            ashow = false; mashow = true; ishow = false; mmashow = false;
            bstw =  MopubWeight;
        }
        if(InmobiRecieved == 1 && InmobiWeight > bstw){
            ashow = false; mashow = false; ishow = true; mmashow = false;
            bstw =  InmobiWeight;
        }
        if(MMediaRecieved == 1 && MMediaWeight > bstw){
            ashow = false; mashow = false; ishow = false; mmashow = true;
            bstw =  MMediaWeight;
        }

        // Each branch hides every other ad view and the offer layout, then shows the winner. Views
        // that were never created are still null and are skipped.
        if(ashow){
            if (moPubView != null)
                moPubView.setVisibility(View.GONE);
            if (imAdView != null)
                imAdView.setVisibility(View.GONE);
            if (mmAdView != null)
                mmAdView.setVisibility(View.GONE);
            offerFullLayoutGlobal.setVisibility(View.GONE);
            if (this.adView != null)
                this.adView.setVisibility(View.VISIBLE);
        }else if(mashow){
            if (this.adView != null)
                this.adView.setVisibility(View.GONE);
            if (imAdView != null)
                imAdView.setVisibility(View.GONE);
            if (mmAdView != null)
                mmAdView.setVisibility(View.GONE);
            offerFullLayoutGlobal.setVisibility(View.GONE);
            if (moPubView != null)
                moPubView.setVisibility(View.VISIBLE);
        }else if(ishow){
            if (this.adView != null)
                this.adView.setVisibility(View.GONE);
            if (moPubView != null)
                moPubView.setVisibility(View.GONE);
            if (mmAdView != null)
                mmAdView.setVisibility(View.GONE);
            offerFullLayoutGlobal.setVisibility(View.GONE);
            if (imAdView != null)
                imAdView.setVisibility(View.VISIBLE);
        }else if(mmashow){
            if (this.adView != null)
                this.adView.setVisibility(View.GONE);
            if (moPubView != null)
                moPubView.setVisibility(View.GONE);
            if (imAdView != null)
                imAdView.setVisibility(View.GONE);
            offerFullLayoutGlobal.setVisibility(View.GONE);
            if (mmAdView != null)
                mmAdView.setVisibility(View.VISIBLE);
        }else{
            // Reached when no network has loaded, either because none has answered yet or because
            // all requested ones failed. The offer layout is shown instead of a banner.
            if (this.adView != null)
                this.adView.setVisibility(View.GONE);
            if (moPubView != null)
                moPubView.setVisibility(View.GONE);
            if (imAdView != null)
                imAdView.setVisibility(View.GONE);
            if (mmAdView != null)
                mmAdView.setVisibility(View.GONE);
            offerFullLayoutGlobal.setVisibility(View.VISIBLE);
        }
        // Always returns false, whatever was shown.
        return false;
    }

    public void GetAds() {
        // Starts from the highest priority among networks already requested, so a repeat call
        // continues past the tiers already tried instead of requesting them again.
        int tier = 0;
        
        if(this.MopubRequested && MopubPriority > tier) tier = MopubPriority;
        if(this.MMediaRequested && MMediaPriority > tier) tier = MMediaPriority;
        if(this.AdmobRequested && AdmobPriority > tier) tier = AdmobPriority;
        if(this.InmobiRequested && InmobiPriority > tier) tier = InmobiPriority;
        
        boolean adsfound = false;
        
        // Raises the tier one step at a time until some network has that priority, and requests
        // all such networks. The loop also stops once the tier is above every priority. Example:
        // with the defaults, after tiers 1 and 2 have been tried the tier becomes 3, no network
        // matches, all priorities are below 3, and the loop ends with nothing requested.
        while(adsfound == false){
            tier++;
            if(AdmobPriority == tier) { this.getAdmobAds(); adsfound = true; }
            if(InmobiPriority == tier) { this.getInmobiAds(); adsfound = true; }
            if(MopubPriority == tier) { this.getMopubAds(); adsfound = true; }
            if(MMediaPriority == tier) { this.getMMediaAds(); adsfound = true; }
            
            if(AdmobPriority < tier && InmobiPriority < tier && MopubPriority < tier && MMediaPriority < tier)
                adsfound = true;
        }

        // Updates the display at once, which shows the offer layout until some requested network
        // loads.
        this.setAdsVisibility();
    }

    protected boolean canFit(int adWidth) {
        // Converts the dp width to pixels using the screen density and compares it with the
        // screen's pixel width. Example: at density 2.0, 728 dp is 1456 px and does not fit a 1080
        // px wide screen, while 480 dp (960 px) does.
        int widthPixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, adWidth, activityGlobal.getResources().getDisplayMetrics());
        DisplayMetrics displayMetrics = activityGlobal.getResources().getDisplayMetrics();
        return (displayMetrics.widthPixels >= widthPixels);
    }

    private void getAdmobAds() {
        
        // The screen size class picks the banner: large screens get FULL_BANNER, extra large
        // screens get LEADERBOARD, and all others get the standard BANNER.
        AdSize banner_size = AdSize.BANNER;
        if ((activityGlobal.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE) {
            banner_size = AdSize.FULL_BANNER;
        }
        if ((activityGlobal.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
            banner_size = AdSize.LEADERBOARD;
        }

        // Marked as requested before loading, so a later GetAds treats this tier as tried.
        this.AdmobRequested = true;
        
        adView = new AdView(activityGlobal);
        adView.setAdUnitId(AdmobID);
        adView.setAdSize(banner_size);
        // The view is added to the host layout right away, and setAdsVisibility hides or shows it
        // once results arrive.
        parentLayoutGlobal.addView(adView);
        
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.setAdListener(this);
        adView.loadAd(adRequest);
    }

    private void getInmobiAds() {
        int BANNERW_D;
        int BANNERH_D;
        // Extra large screens get the leaderboard unit and size, and all others get the 320x50
        // banner. The size is converted to pixels by density and rounded by adding 0.5 before
        // truncating. Example: at density 1.5, 320*1.5+0.5 = 480.5 gives 480 px wide, and
        // 50*1.5+0.5 = 75.5 gives 75 px high.
        if ((activityGlobal.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
            this.imAdView = new IMAdView(activityGlobal, INMOBI_AD_UNIT_728X90, InmobiID);
            final float scale = activityGlobal.getResources().getDisplayMetrics().density;
            BANNERW_D = (int)(IAB_LEADERBOARD_WIDTH*scale +0.5f);
            BANNERH_D =(int)(IAB_LEADERBOARD_HEIGHT*scale +0.5f);
        }else {
            this.imAdView = new IMAdView(activityGlobal, INMOBI_AD_UNIT_320X50, InmobiID);
            final float scale = activityGlobal.getResources().getDisplayMetrics().density;
            BANNERW_D = (int)(BANNER_AD_WIDTH*scale +0.5f);
            BANNERH_D =(int)(BANNER_AD_HEIGHT*scale +0.5f);
        }

        this.InmobiRequested = true;

        imAdView.setLayoutParams(new LinearLayout.LayoutParams (BANNERW_D, BANNERH_D));
        parentLayoutGlobal.addView(imAdView);

        IMAdRequest request = new IMAdRequest();
        imAdView.setIMAdRequest(request);
        imAdView.setIMAdListener(this);
        
        imAdView.loadNewAd();
    }

    private void getMopubAds() {
        moPubView = new MoPubView(activityGlobal);

        // Extra large screens use the 728 ad unit id, and all others use the 320 one.
        if ((activityGlobal.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
            moPubView.setAdUnitId(MopubID728);
        }else {
            moPubView.setAdUnitId(MopubID320);
        }

        this.MopubRequested = true;
        
        parentLayoutGlobal.addView(moPubView);

        moPubView.loadAd();
        moPubView.setBannerAdListener(this);
    }

    private void getMMediaAds() {
        mmAdView = new MMAdView(activityGlobal);
        mmAdView.setApid(MMediaID);
        MMRequest request_mm = new MMRequest();
        mmAdView.setMMRequest(request_mm);
        mmAdView.setId(MMSDK.getDefaultAdId());
        int height = BANNER_AD_HEIGHT;
        int width = BANNER_AD_WIDTH;
        
        // Picks the largest size whose width fits the screen: leaderboard 728x90 first, then
        // medium 480x60, otherwise the default 320x50.
        if (canFit(IAB_LEADERBOARD_WIDTH)) {
            width = IAB_LEADERBOARD_WIDTH;
            height = IAB_LEADERBOARD_HEIGHT;
        }else if (canFit(MED_BANNER_WIDTH)) {
            width = MED_BANNER_WIDTH;
            height = MED_BANNER_HEIGHT;
        }

        // The view gets its size in dp, while the layout params below use the pixel equivalents.
        mmAdView.setWidth(width);
        mmAdView.setHeight(height);

        // applyDimension returns a float, and the cast drops any fraction.
        int widthPixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, width, activityGlobal.getResources().getDisplayMetrics());
        int heightPixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, height, activityGlobal.getResources().getDisplayMetrics());

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(widthPixels, heightPixels);
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);

        this.MMediaRequested = true;
        
        mmAdView.setLayoutParams(params);
        parentLayoutGlobal.addView(mmAdView);
        
        mmAdView.setListener(this);
        mmAdView.getAd();
    }
    
    /**
     * Reads priorities, weights and ad unit ids from a downloaded resources XML string, updates
     * the fields, and saves them to default shared preferences under the keys freeApp reads. It
     * does not call GetAds, so requests already made are not repeated.
     */
    public void getXMLAdsData(String xmlstr){
        if (xmlstr.equals("")) return;
        
        try {
            String strTemp = "";
            // Each value is cut out in two regex passes. The first pass removes everything up to
            // and including the opening tag, and the second removes everything from the first
            // closing tag to the end. This works only because the text is a single line, since .
            // does not match line breaks and getPageByUrl joins lines without separators. If a tag
            // is absent, the first pass leaves the text whole and parseInt throws.
            strTemp = xmlstr.replaceAll("(.*?)<string name=\"mopubpriority\">", "");
            strTemp = strTemp.replaceAll("</string>(.*)", "");
            MopubPriority = Integer.parseInt(strTemp);
            
            strTemp = xmlstr.replaceAll("(.*?)<string name=\"mmediapriority\">", "");
            strTemp = strTemp.replaceAll("</string>(.*)", "");
            MMediaPriority = Integer.parseInt(strTemp);
            
            strTemp = xmlstr.replaceAll("(.*?)<string name=\"admobpriority\">", "");
            strTemp = strTemp.replaceAll("</string>(.*)", "");
            AdmobPriority = Integer.parseInt(strTemp);
            
            strTemp = xmlstr.replaceAll("(.*?)<string name=\"inmobipriority\">", "");
            strTemp = strTemp.replaceAll("</string>(.*)", "");
            InmobiPriority = Integer.parseInt(strTemp);
            
            //----------- weights
            strTemp = xmlstr.replaceAll("(.*?)<string name=\"mopubweight\">", "");
            strTemp = strTemp.replaceAll("</string>(.*)", "");
            MopubWeight = Integer.parseInt(strTemp);
            
            strTemp = xmlstr.replaceAll("(.*?)<string name=\"mmediaweight\">", "");
            strTemp = strTemp.replaceAll("</string>(.*)", "");
            MMediaWeight = Integer.parseInt(strTemp);
            
            strTemp = xmlstr.replaceAll("(.*?)<string name=\"admobweight\">", "");
            strTemp = strTemp.replaceAll("</string>(.*)", "");
            AdmobWeight = Integer.parseInt(strTemp);
            
            strTemp = xmlstr.replaceAll("(.*?)<string name=\"inmobiweight\">", "");
            strTemp = strTemp.replaceAll("</string>(.*)", "");
            InmobiWeight = Integer.parseInt(strTemp);
            
            //----------- ad unit ids
            strTemp = xmlstr.replaceAll("(.*?)<string name=\"mopubid320android\">", "");
            strTemp = strTemp.replaceAll("</string>(.*)", "");
            // Ids are stored as plain text with no parsing, so a missing id tag does not throw.
            // The leftover text, cut at the first closing tag, becomes the id.
            MopubID320 = strTemp;
            
            strTemp = xmlstr.replaceAll("(.*?)<string name=\"mopubid728android\">", "");
            strTemp = strTemp.replaceAll("</string>(.*)", "");
            MopubID728 = strTemp;
            
            strTemp = xmlstr.replaceAll("(.*?)<string name=\"admobidandroid\">", "");
            strTemp = strTemp.replaceAll("</string>(.*)", "");
            AdmobID = strTemp;
            
            strTemp = xmlstr.replaceAll("(.*?)<string name=\"inmobiidandroid\">", "");
            strTemp = strTemp.replaceAll("</string>(.*)", "");
            InmobiID = strTemp;
            
            strTemp = xmlstr.replaceAll("(.*?)<string name=\"mmediaidandroid\">", "");
            strTemp = strTemp.replaceAll("</string>(.*)", "");
            MMediaID = strTemp;
            
            
            // Reached only if every number parsed. The empty catch drops any failure, so fields
            // assigned before the failure keep their new values but nothing is saved.
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activityGlobal);
            SharedPreferences.Editor eInc = sharedPreferences.edit();            
            eInc.putInt("AdmobPriority", this.AdmobPriority);
            eInc.putInt("InmobiPriority", this.InmobiPriority);
            eInc.putInt("MopubPriority", this.MopubPriority);
            eInc.putInt("MMediaPriority", this.MMediaPriority);
            
            eInc.putInt("AdmobWeight", this.AdmobWeight);
            eInc.putInt("InmobiWeight", this.InmobiWeight);
            eInc.putInt("MopubWeight", this.MopubWeight);
            eInc.putInt("MMediaWeight", this.MMediaWeight);
            
            eInc.putString("AdmobID", this.AdmobID);
            eInc.putString("InmobiID", this.InmobiID);
            eInc.putString("MMediaID", this.MMediaID);
            eInc.putString("MopubID320", this.MopubID320);
            eInc.putString("MopubID728", this.MopubID728);
            // commit writes the preferences synchronously.
            eInc.commit();
        }catch(Exception e){
        }
    }
}
