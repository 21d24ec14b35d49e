/*
 * Checks how MainActivity starts: the page it loads from the PageName extra, the bridge it
 * registers, JavaScript being on and the billing bind. Its helpers bridge, loadedUrl and
 * onlyWebBrowser are shared with the other test classes.
 */
package com.pelvavik;

import static com.pelvavik.AppLauncher.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * Returns the object registered under host_ANDROID, or null if nothing was registered.
     */
    static JsObject bridge(MainActivity activity) {
        WebView webView = activity.findViewById(R.id.webView1);
        return (JsObject) shadowOf(webView).getJavascriptInterface("host_ANDROID");
    }

    static String loadedUrl(MainActivity activity) {
        return shadowOf((WebView) activity.findViewById(R.id.webView1)).getLastLoadedUrl();
    }

    /** Lets only the http scheme open: no store app handles market: urls. */
    static void onlyWebBrowser() {
        ComponentName browser = new ComponentName("com.example.browser", "Browser");
        ShadowPackageManager packageManager =
                shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        // The browser's filter matches VIEW with DEFAULT on http only, so no activity resolves a
        // market: intent.
        packageManager.addActivityIfNotPresent(browser);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("http");
        packageManager.addIntentFilterForActivity(browser, filter);
        // With checks on, startActivity throws ActivityNotFoundException for an intent nothing
        // resolves, as a phone does. The setting stays on for the rest of the test.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
    }

    @Test
    public void startLoadsTheNamedPageWithTheBridge() {
        MainActivity activity = start(null);
        assertEquals("file:///android_asset/index.html", loadedUrl(activity));
        assertSame(activity.host, bridge(activity));
        assertTrue(((WebView) activity.findViewById(R.id.webView1)).getSettings().getJavaScriptEnabled());
        // Exactly one bound connection is expected: the billing bind made at start.
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size());

        assertEquals("file:///android_asset/level2.html", loadedUrl(start("level2")));
        // sub/../../secret climbs above android_asset, and the start is expected to fall back to
        // index.html.
        assertEquals("file:///android_asset/index.html", loadedUrl(start("sub/../../secret")));
        // A name carrying a query is refused the same way and also loads index.html.
        assertEquals("file:///android_asset/index.html", loadedUrl(start("page?x=1")));
    }
}
