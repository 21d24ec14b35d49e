/*
 * Checks the two banners MainActivity shows. The house ad's text follows the language the page
 * saved, and a click opens the advertised app's store page, or its web page when no store app can
 * open it. A filled AdMob ad hides the house banner, while an unfilled one leaves it shown. The
 * shared views and the request live in static fields of AdViewEx that outlive an activity. Each
 * test therefore clears them first and starts with AdView.setFill(false), under which a load stays
 * unfilled.
 */
package com.pelvavik;

import static com.pelvavik.AppLauncher.start;
import static com.pelvavik.AppLauncher.text;
import static com.pelvavik.StartTest.bridge;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageView;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.pelvavik.banners.FutoshikiBanner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class BannerTest {

    @Before
    public void resetSharedAdViews() {
        // Cleared so that the next start has to assign the views again, rather than a test reading
        // ones left over from an earlier test.
        AdViewEx.homeBanner = null;
        AdViewEx.adView = null;
        AdViewEx.request = null;
        AdView.setFill(false);
    }

    /** Starts the app with the language the page saved, as a later start finds it. */
    private MainActivity startWithLanguage(String language) {
        // A first start saves the language through the bridge, as the page would. The views are
        // then cleared, and a second start builds the banner from the saved language.
        bridge(start(null)).localStorage_setItem("languagePref", language);
        resetSharedAdViews();
        return start(null);
    }

    private static boolean cyrillic(String text) {
        // True when the text holds at least one letter from А–Я or а–я. Ё and ё lie outside that
        // range.
        return text.matches(".*[А-Яа-я].*");
    }

    @Test
    public void houseBannerShowsTheSavedLanguagesAdAndOpensItsStorePage() {
        MainActivity activity = startWithLanguage("ru");
        assertEquals("УСТАНОВИТЬ", text(activity, R.id.install_button));
        assertTrue(cyrillic(text(activity, R.id.banner_adtext)));

        // The click starts a view activity. getNextStartedActivity takes it off Robolectric's
        // queue, so each started activity can be read only once.
        AdViewEx.homeBanner.performClick();
        String url = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString();
        // Ties the shown icon to the advertised app: the store url must contain the entry name of
        // the icon's resource.
        int icon = shadowOf(((ImageView) activity.findViewById(R.id.banner_icon)).getDrawable())
                .getCreatedFromResId();
        assertTrue(url, url.startsWith("market://details?id=com.example."));
        assertTrue(url, url.contains(activity.getResources().getResourceEntryName(icon)));
    }

    @Test
    public void houseBannerFallsBackToEnglish() {
        // A language with no banner text of its own, de here, is expected to give the English ad
        // and button.
        MainActivity activity = startWithLanguage("de");
        assertEquals("INSTALL", text(activity, R.id.install_button));
        assertFalse(cyrillic(text(activity, R.id.banner_adtext)));
    }

    @Test
    public void houseBannerOpensTheWebPageWithoutAStoreApp() {
        start(null);
        // Activity checking is turned on only after start. From here on a market: intent resolves
        // to nothing, and the click is expected to fall back to the http store url.
        StartTest.onlyWebBrowser();
        AdViewEx.homeBanner.performClick();
        String url = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString();
        assertTrue(url, url.startsWith("http://play.google.com/store/apps/details?id=com.example."));
    }

    @Test
    public void adMobBannerLoadsTheRatedUnitAndHidesTheHouseBanner() {
        MainActivity activity = start(null);
        // MobileAds must hold the app id from resources, and the banner must use the unit id
        // string.
        assertEquals(activity.getString(R.string.admob_app_id), MobileAds.getAppId());
        assertEquals(activity.getString(R.string.banner_ad_unit_id), AdViewEx.adView.getAdUnitId());
        // The request's AdMob network extras must cap the content rating at G, the rating for
        // general audiences.
        assertEquals("G", AdViewEx.request.getNetworkExtrasBundle(AdMobAdapter.class)
                .getString("max_ad_content_rating"));
        assertAdLoadsOverTheHouseBanner();
    }

    @Test
    public void unfilledAdShowsTheHouseBanner() {
        start(null);
        // Hidden first, so a VISIBLE result can only come from the unfilled load itself.
        AdViewEx.homeBanner.setVisibility(View.GONE);
        AdViewEx.adView.loadAd(AdViewEx.request);
        assertEquals(View.VISIBLE, AdViewEx.homeBanner.getVisibility());
    }

    private static void assertAdLoadsOverTheHouseBanner() {
        // Made visible first, so GONE afterwards can only come from the filled load.
        AdViewEx.homeBanner.setVisibility(View.VISIBLE);
        AdView.setFill(true);
        AdViewEx.adView.loadAd(AdViewEx.request);
        assertEquals(View.GONE, AdViewEx.homeBanner.getVisibility());
    }

    @Test
    public void endedActivitiesLeaveTheNextWorkingAdsAndNoBannerTimer() throws Exception {
        Set<Thread> threadsBefore = Thread.getAllStackTraces().keySet();
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
        Thread bannerTimer = null;
        // Any thread that appeared since the snapshot and whose class is nested in FutoshikiBanner
        // is taken as the banner timer.
        for (Thread thread : Thread.getAllStackTraces().keySet())
            if (!threadsBefore.contains(thread) && thread.getClass().getEnclosingClass() == FutoshikiBanner.class)
                bannerTimer = thread;
        assertNotNull(bannerTimer);

        // RefreshActivity: the new activity takes the shared views before the old one is destroyed.
        ActivityController<MainActivity> second = Robolectric.buildActivity(MainActivity.class).setup();
        // Destroying the older activity must not undo what the newer one took over: its next load
        // still has to hide the house banner.
        first.destroy();
        assertAdLoadsOverTheHouseBanner();

        // Exit, then a new start in the same process.
        second.destroy();
        // A third start in the same process must again get working shared views.
        start(null);
        assertAdLoadsOverTheHouseBanner();
        // Waits up to five seconds. The first activity's timer thread is expected to have ended by
        // then, even with a new activity running.
        bannerTimer.join(5000);
        assertFalse(bannerTimer.isAlive());
    }
}
