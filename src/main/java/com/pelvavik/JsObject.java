/*
 * Bridges the page script in a WebView to native Android features; each @JavascriptInterface
 * method can be called from JavaScript. Purchases, the busy indicator and activity recreation are
 * passed on to MainActivity. The localStorage_* methods and the orientation and language settings
 * store strings in the activity's private SharedPreferences. Other methods play sounds from the
 * assets, load sibling HTML pages and open the store listing. Bridge calls arrive on a WebView
 * background thread, so the methods that must drive the WebView post their work to its handler.
 */
package com.pelvavik;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.io.IOException;
import java.net.URI;
import java.util.Locale;

public class JsObject {

    MainActivity activity = null;
    WebView webView = null;

    /**
     * Loaded on first use; every method that needs it checks for null first, so the methods can be
     * called in any order.
     */
    SharedPreferences sharedPref = null;

    public JsObject(MainActivity mainActivity, WebView webView) {
        this.activity = mainActivity;
        this.webView = webView;
    }

    @JavascriptInterface
    public String GetString(String stringId) {

        String myPackageName = activity.getPackageName();

        // getIdentifier returns 0 for an unknown name, and getString(0) then throws
        // Resources.NotFoundException back to the caller.
        int ri = activity.getResources().getIdentifier(stringId, "string",
                myPackageName);

        return activity.getString(ri);
    }

    @JavascriptInterface
    public void MakeHttpPost(final String url, final String content) {

        // Posting to the view's handler creates and starts the task on the UI thread rather than
        // on the bridge thread.
        Handler mainHandler = webView.getHandler();

        mainHandler.post(new Runnable() {
            public void run() {
                new MakeHttpPostTask()
                        .execute(url, content);
            }
        });
    }

    @JavascriptInterface
    public boolean PurchaseItem(String skuName) {

        return activity.PurchaseItem(skuName);
    }

    @JavascriptInterface
    public String GetPurchasePrice(String skuName) {
        return activity.GetPurchasePrice(skuName);
    }

    @JavascriptInterface
    public int IsItemPurchased(String skuName) {
        return activity.IsItemPurchased(skuName);
    }

    @JavascriptInterface
    public String localStorage_getItem(String key) {
        if (sharedPref == null)
            sharedPref = activity.getPreferences(Context.MODE_PRIVATE);

        // Returns null for a key that was never stored.
        return sharedPref.getString(key, null);
    }

    @JavascriptInterface
    public String GetAppScreenOrientation() {
        if (sharedPref == null)
            sharedPref = activity.getPreferences(Context.MODE_PRIVATE);

        // Defaults to "AUTO" until SetAppScreenOrientation writes the same key.
        return sharedPref.getString("_FFFFFFFF_APP_SCREEN_ORIENT", "AUTO");
    }

    @JavascriptInterface
    public void RefreshActivity() {
        activity.recreateActivity();
    }

    /**
     * A single player is shared by all calls, so a new sound resets and replaces any sound still
     * playing.
     */
    MediaPlayer player = null;

    @JavascriptInterface
    public void playSound(String soundUri) {

        try {
            String filePath;

            if (soundUri.startsWith("file:///android_asset/")) {
                filePath = soundUri
                        .substring("file:///android_asset/".length());
            } else {
                filePath = soundUri;
            }

            // The regex matches one backslash, so Windows-style separators become forward slashes.
            String path = filePath.replaceAll("\\\\", "/");
            AssetFileDescriptor descriptor = activity.getAssets().openFd(path);

            if (player == null) {
                player = new MediaPlayer();
            } else {
                // reset returns the player to its idle state, which setDataSource requires.
                player.reset();
            }

            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            player.setDataSource(descriptor.getFileDescriptor(),
                    descriptor.getStartOffset(), descriptor.getLength());
            // MediaPlayer allows the caller to close the descriptor once setDataSource returns.
            descriptor.close();
            // prepare is synchronous and blocks the bridge thread until the sound is ready.
            player.prepare();
            player.start();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @JavascriptInterface
    public void localStorage_setItem(String key, String value) {
        if (sharedPref == null)
            sharedPref = activity.getPreferences(Context.MODE_PRIVATE);

        // commit writes to disk synchronously before the call returns.
        sharedPref.edit().putString(key, value).commit();
    }

    @JavascriptInterface
    public void SetAppScreenOrientation(String orient) {
        if (sharedPref == null)
            sharedPref = activity.getPreferences(Context.MODE_PRIVATE);

        String previousOrient = sharedPref.getString("_FFFFFFFF_APP_SCREEN_ORIENT", "AUTO");
        sharedPref.edit().putString("_FFFFFFFF_APP_SCREEN_ORIENT", orient)
                .commit();

        // The activity reapplies the orientation only when the value actually changed.
        if (!previousOrient.equals(orient)) {
            activity.ApplyAppScreenOrientation();
        }
    }

    @JavascriptInterface
    public int GetViewportWidth() {

        Rect rectangle = new Rect();
        // Width comes from the window's visible frame, which excludes system bars, while the
        // height comes from the WebView itself.
        webView.getWindowVisibleDisplayFrame(rectangle);

        int width = rectangle.width();
        Log.d("WIDTH", "" + width);

        return width;
    }

    @JavascriptInterface
    public int GetViewportHeight() {

        int height = webView.getHeight();
        Log.d("HEIGHT", "" + height);

        return height;
    }

    @JavascriptInterface
    public void localStorage_clear() {
        if (sharedPref == null)
            sharedPref = activity.getPreferences(Context.MODE_PRIVATE);

        sharedPref.edit().clear().commit();
    }

    @JavascriptInterface
    public void setCurrentLanguage(String language) {
        // Change the default locale to what's being asked
        Locale locale = new Locale(language);
        // The new locale is applied to the base context, the application context and the activity,
        // so strings from any of them come out in the chosen language.
        Locale.setDefault(locale);
        Configuration configuration = new Configuration();
        configuration.locale = locale;
        activity.getBaseContext()
                .getResources()
                .updateConfiguration(
                        configuration,
                        activity.getBaseContext().getResources()
                                .getDisplayMetrics());
        activity.getApplicationContext()
                .getResources()
                .updateConfiguration(
                        configuration,
                        activity.getBaseContext().getResources()
                                .getDisplayMetrics());
        activity.getResources()
                .updateConfiguration(
                        configuration,
                        activity.getBaseContext().getResources()
                                .getDisplayMetrics());
        // Saved so that getCurrentLanguage returns this choice instead of the system language.
        localStorage_setItem("languagePref", language);
    }

    @JavascriptInterface
    public String getCurrentLanguage() {

        String lang = Locale.getDefault().getLanguage();

        if (lang == null)
            lang = "en";

        // A saved choice takes precedence over the system default.
        String savedLanguagePref = localStorage_getItem("languagePref");

        if (savedLanguagePref == null)
            return lang;

        return savedLanguagePref;
    }

    @JavascriptInterface
    public void OpenActivity(final String htmlFileName) {

        webView.getHandler().post(new Runnable() {
            public void run() {
                // This fallback is used when the current URL cannot be parsed or resolved.
                String assetsUrl = "file:///android_asset/" + htmlFileName + ".html";

                try {
                    String currentUrl = webView.getUrl();
                    URI currentUri = new URI(currentUrl);
                    assetsUrl = currentUri.resolve(htmlFileName + ".html")
                            .toString();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                webView.loadUrl(assetsUrl);
            }

        });
    }

    @JavascriptInterface
    public void ShowBusyIndicator(String message) {
        activity.ShowBusyIndicator(message);
    }

    @JavascriptInterface
    public void HideBusyIndicator() {
        activity.HideBusyIndicator();
    }

    @JavascriptInterface
    public void RateButtonPressed() {
        String appPackageNameToRate = activity.getPackageName();
        OpenMarketApp(appPackageNameToRate);
    }

    @JavascriptInterface
    public void OpenMarketApp(String appPackageName) {
        try {
            Intent intent = new Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("market://details?id="
                            + appPackageName));
            // This flag is needed because the activity is started from the base context, not from
            // an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.getBaseContext().startActivity(intent);

        } catch (ActivityNotFoundException anfe) {
            // No market app installed: fall back to the web store page
            Intent intent = new Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id="
                            + appPackageName));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.getBaseContext().startActivity(intent);
        }
    }

    @JavascriptInterface
    public void Exit() {

        // Exit and CloseActivity both just finish the activity.
        activity.finish();
    }

    @JavascriptInterface
    public void LogMessage(String message) {
        Log.d("WWW", message);
    }

    @JavascriptInterface
    public void CloseActivity() {
        activity.finish();
    }

    public void showToolbar() {

    }
}
