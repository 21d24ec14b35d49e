/*
 * Boots MainActivity under Robolectric and prints what the screen and the bridge report. Its
 * static helpers serveStore, start and text are reused by the other test classes. serveStore has
 * to run before start, because the bind answer is registered on the application's shadow, and
 * MainActivity's bindService call during setup reads it from there.
 */
package com.pelvavik;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.android.vending.billing.StoreStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app as its host would, with Robolectric standing in for the phone, and prints what
 * the screen holds. Run it with: mvn test -Dtest=AppLauncher [-DPageName=name]
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    /** Hands MainActivity's bindService the store stand-in, with no_ads in its catalogue. */
    static StoreStandIn serveStore() {
        StoreStandIn store = new StoreStandIn(RuntimeEnvironment.getApplication());
        store.addItem("no_ads", "US$1.99");
        // The intent's action and package must match the ones MainActivity binds with, so that
        // Robolectric hands this store to that connection.
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND")
                .setPackage("com.android.vending");
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                bind, new ComponentName("com.android.vending", "StoreStandIn"), store);
        return store;
    }

    /** Starts MainActivity with the intent extra PageName, when given, and runs the main looper. */
    static MainActivity start(String pageName) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        if (pageName != null)
            intent.putExtra("PageName", pageName);
        // setup() runs create, start, postCreate, resume and visible in that order. idle() then
        // runs whatever the activity posted to the main looper during those steps.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void launch() {
        serveStore();
        // The JVM property is null when -DPageName is not given, and start then loads the default
        // page, which StartTest expects to be index.html.
        MainActivity activity = start(System.getProperty("PageName"));

        WebView webView = activity.findViewById(R.id.webView1);
        System.out.println("Page loaded: " + shadowOf(webView).getLastLoadedUrl());
        System.out.println("House banner: " + text(activity, R.id.banner_appname) + " | "
                + text(activity, R.id.banner_adtext) + " | " + text(activity, R.id.install_button));
        // The object MainActivity registered on the WebView under host_ANDROID, the name the
        // page's scripts call it by.
        JsObject host = (JsObject) shadowOf(webView).getJavascriptInterface("host_ANDROID");
        System.out.println("host_ANDROID registered: " + (host != null));
        System.out.println("IsItemPurchased(no_ads): " + host.IsItemPurchased("no_ads"));
        System.out.println("GetPurchasePrice(no_ads): " + host.GetPurchasePrice("no_ads"));
        View adView = activity.findViewById(R.id.adView3);
        // Any visibility other than VISIBLE prints as GONE, INVISIBLE included.
        System.out.println("Ad view: " + (adView.getVisibility() == View.VISIBLE ? "VISIBLE" : "GONE"));
    }

    /**
     * Reads the text of the TextView with this id; a view of another type throws
     * ClassCastException.
     */
    static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
