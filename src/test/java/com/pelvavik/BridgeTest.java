/*
 * Drives MainActivity's JavaScript bridge, JsObject, the way the page would and checks the effects
 * on the activity. It covers key handling, saved storage, orientation and language, resource
 * strings, page navigation, store links, the busy indicator, viewport sizes and logging. Several
 * checks read back through a second activity's bridge, which shows that a value was saved rather
 * than held by one bridge object.
 */
package com.pelvavik;

import static com.pelvavik.AppLauncher.start;
import static com.pelvavik.AppLauncher.text;
import static com.pelvavik.StartTest.bridge;
import static com.pelvavik.StartTest.loadedUrl;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Rect;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class BridgeTest {

    /**
     * Returns the data url of the next started activity and takes that activity off Robolectric's
     * queue; it throws NullPointerException if nothing was started.
     */
    private static String nextStartedUrl() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString();
    }

    @Test
    public void backRunsThePageHandlerAndVolumeKeysMoveTheMusicVolume() {
        MainActivity activity = start(null);
        // Back is handed to the page: the bridge loads javascript:_onBackButton(), which the
        // WebView runs as script.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("javascript:_onBackButton()", loadedUrl(activity));

        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        // Starting at 5 shows that each volume key moves the music stream by one step, up to 6 and
        // then back to 5.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP,
                new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN,
                new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void storageKeepsAndClearsItems() {
        JsObject host = bridge(start(null));
        assertNull(host.localStorage_getItem("score"));
        host.localStorage_setItem("score", "42");
        // Read through a new activity's bridge, so the item must outlive the bridge that stored
        // it.
        assertEquals("42", bridge(start(null)).localStorage_getItem("score"));
        // Clearing through the first bridge must also remove what the second bridge read.
        host.localStorage_clear();
        assertNull(host.localStorage_getItem("score"));
    }

    @Test
    public void orientationIsSavedAndApplied() {
        MainActivity activity = start(null);
        JsObject host = bridge(activity);
        // AUTO is the answer before any orientation has been saved.
        assertEquals("AUTO", host.GetAppScreenOrientation());
        host.SetAppScreenOrientation("PORT");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        // ANY maps to SCREEN_ORIENTATION_USER, which leaves rotation to the user's setting.
        host.SetAppScreenOrientation("ANY");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_USER, activity.getRequestedOrientation());
        host.SetAppScreenOrientation("LAND");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());

        // Later starts read back the last value saved, LAND, and apply it as landscape.
        assertEquals("LAND", bridge(start(null)).GetAppScreenOrientation());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, start(null).getRequestedOrientation());
    }

    @Test
    public void languageIsSetReadAndKeptOnAConfigurationChange() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        JsObject host = bridge(activity);
        // setCurrent sets the language from the Java side, and getCurrentLanguage must report it
        // through the bridge.
        MainActivity.setCurrent("fr", activity);
        assertEquals("fr", host.getCurrentLanguage());
        host.setCurrentLanguage("ru");
        assertEquals("ru", host.getCurrentLanguage());

        // The new configuration asks for English and landscape. After the change the locale must
        // still be the chosen ru, so the activity is expected to put its own language back over
        // the system's.
        Configuration rotated = new Configuration(activity.getResources().getConfiguration());
        rotated.setLocale(Locale.ENGLISH);
        rotated.orientation = Configuration.ORIENTATION_LANDSCAPE;
        controller.configurationChange(rotated);
        assertEquals("ru", activity.getResources().getConfiguration().locale.getLanguage());
    }

    @Test
    public void stringsComeFromTheResources() {
        MainActivity activity = start(null);
        JsObject host = bridge(activity);
        assertEquals(activity.getString(R.string.banner_ad_unit_id), host.GetString("banner_ad_unit_id"));
        // An unknown name is expected to throw Resources.NotFoundException rather than give null
        // or an empty string.
        try {
            host.GetString("no_such_string");
            fail();
        } catch (Resources.NotFoundException expected) {
        }
    }

    @Test
    public void pagesOpenBesideTheCurrentOneAndActivitiesRestartOrFinish() {
        // Starts on levels/a. OpenActivity("b") must open b in the same folder, giving
        // /android_asset/levels/b.html.
        MainActivity activity = start("levels/a");
        bridge(activity).OpenActivity("b");
        // OpenActivity's load only shows up in the WebView after the main looper runs.
        shadowOf(Looper.getMainLooper()).idle();
        // java.net.URI drops the empty authority; the WebView reads file:/x as file:///x.
        Uri opened = Uri.parse(loadedUrl(activity));
        assertEquals("file", opened.getScheme());
        assertEquals("/android_asset/levels/b.html", opened.getPath());

        // RefreshActivity must finish this activity and start a new one with the same PageName,
        // levels/a.
        bridge(activity).RefreshActivity();
        assertTrue(activity.isFinishing());
        assertEquals("levels/a", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()
                .getStringExtra("PageName"));

        MainActivity exited = start(null);
        // Exit and CloseActivity are each checked on their own fresh activity, since a finishing
        // activity can't show a second finish.
        bridge(exited).Exit();
        assertTrue(exited.isFinishing());
        MainActivity closed = start(null);
        bridge(closed).CloseActivity();
        assertTrue(closed.isFinishing());
    }

    @Test
    public void storePagesOpenWithTheWebFallback() {
        JsObject host = bridge(start(null));
        host.RateButtonPressed();
        // RateButtonPressed opens the store page of this app's own package, com.pelvavik.
        assertEquals("market://details?id=com.pelvavik", nextStartedUrl());
        host.OpenMarketApp("com.example.other");
        assertEquals("market://details?id=com.example.other", nextStartedUrl());

        // With only http able to resolve, the same call is expected to fall back to the web store
        // url.
        StartTest.onlyWebBrowser();
        host.OpenMarketApp("com.example.other");
        assertEquals("http://play.google.com/store/apps/details?id=com.example.other", nextStartedUrl());
    }

    @Test
    public void busyIndicatorShowsItsTextAndHides() {
        MainActivity activity = start(null);
        View busy = activity.findViewById(R.id.busy_indicator);
        // The indicator is hidden as INVISIBLE, not GONE, both before use and after
        // HideBusyIndicator.
        assertEquals(View.INVISIBLE, busy.getVisibility());
        bridge(activity).ShowBusyIndicator("Loading");
        assertEquals(View.VISIBLE, busy.getVisibility());
        assertEquals("Loading", text(activity, R.id.busy_indicator_text));
        bridge(activity).HideBusyIndicator();
        assertEquals(View.INVISIBLE, busy.getVisibility());
    }

    @Test
    public void viewportComesFromTheWindowAndTheWebViewAndLogsGoToWww() {
        MainActivity activity = start(null);
        WebView webView = activity.findViewById(R.id.webView1);
        Rect frame = new Rect();
        webView.getWindowVisibleDisplayFrame(frame);
        JsObject host = bridge(activity);
        // The width is checked against the window's visible display frame, and the height against
        // the WebView's own height.
        assertEquals(frame.width(), host.GetViewportWidth());
        assertEquals(webView.getHeight(), host.GetViewportHeight());

        host.LogMessage("hello");
        // get(0) requires the page's message to be the first log entry under tag WWW in this test.
        assertEquals("hello", ShadowLog.getLogsForTag("WWW").get(0).msg);
    }
}

