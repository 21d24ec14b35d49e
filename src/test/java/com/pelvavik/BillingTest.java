/*
 * Checks in-app billing through the bridge against StoreStandIn. IsItemPurchased gives -1 with no
 * store bound, 0 for an item that is not owned and 1 once it is owned. Prices come from the
 * store's catalogue. PurchaseItem sends the buy intent with request code 1001, and only a returned
 * purchase of no_ads hides the ad view.
 */
package com.pelvavik;

import static com.pelvavik.AppLauncher.serveStore;
import static com.pelvavik.AppLauncher.start;
import static com.pelvavik.StartTest.bridge;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.android.vending.billing.StoreStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {

    @Test
    public void ownedAsksTheStoreAndNoAdsHidesTheAds() {
        // serveStore has not been called yet, so this activity has no billing service, and the
        // answer is -1.
        assertEquals(-1, bridge(start(null)).IsItemPurchased("no_ads"));

        StoreStandIn store = serveStore();
        JsObject host = bridge(start(null));
        assertEquals(0, host.IsItemPurchased("no_ads"));
        // The store changes after start and the next answer follows, so each IsItemPurchased call
        // is expected to ask the store again.
        store.markOwned("no_ads");
        assertEquals(1, host.IsItemPurchased("no_ads"));

        // A fresh start with no_ads owned must begin with the ad view GONE.
        assertEquals(View.GONE, start(null).findViewById(R.id.adView3).getVisibility());
    }

    @Test
    public void priceComesFromTheCatalogue() {
        serveStore();
        JsObject host = bridge(start(null));
        assertEquals("US$1.99", host.GetPurchasePrice("no_ads"));
        assertNull(host.GetPurchasePrice("unknown"));
    }

    @Test
    public void buyStartsTheStoreIntentAndABoughtNoAdsHidesTheAds() {
        serveStore();
        MainActivity activity = start(null);
        bridge(activity).PurchaseItem("no_ads");
        assertEquals(1001, shadowOf(activity).getLastIntentSenderRequest().requestCode);

        View adView = activity.findViewById(R.id.adView3);
        // A returned purchase of another product, coins, must leave the ads showing.
        activity.onActivityResult(1001, Activity.RESULT_OK,
                new Intent().putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"coins\"}"));
        assertEquals(View.VISIBLE, adView.getVisibility());
        activity.onActivityResult(1001, Activity.RESULT_OK,
                new Intent().putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"no_ads\"}"));
        assertEquals(View.GONE, adView.getVisibility());
    }
}
