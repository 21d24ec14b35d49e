/*
 * Hosts an ad slot that shows either a Google AdMob banner or a fallback house banner in its
 * place. The AdView, the house banner and the ad request are static, so every instance on screen
 * shares one copy of each. Each init detaches those shared views from whichever instance holds
 * them and adds them to the newest one. A background thread waits a minute and then loads the ad
 * on the UI thread. The ad listener hides the house banner when an ad arrives and shows it again
 * when loading fails. The pause, resume and destroy calls pass the activity lifecycle on to the
 * shared AdView.
 */
package com.pelvavik;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.pelvavik.banners.FutoshikiBanner;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

public class AdViewEx extends RelativeLayout {

    /**
     * When true, the constructors skip init, so the layout gets no children and no ad is ever
     * requested.
     */
    static boolean isDisabled = false;

    static FutoshikiBanner homeBanner;
    static AdRequest request;
    static String currentAdPackage;
    static boolean useGoogleAds = true;
    static AdView adView;
    /**
     * Set on the UI thread and read by the worker thread below, which stops looping once it is
     * true.
     */
    boolean isAdmobRequested = false;
    Activity currentActivity = null;

    // Requests an ad once, a minute after the view was created
    Thread thread = new Thread() {
        @Override
        public void run() {
            try {
                while (!isAdmobRequested) {
                    // Checks every 60 s. The first load comes no sooner than a minute after start,
                    // and the loop ends once isAdmobRequested is set.
                    sleep(60000);

                    // If the context was not an Activity, currentActivity stays null, so the
                    // thread keeps waking every minute without ever loading.
                    if (adView != null && !isAdmobRequested && currentActivity != null) {
                        currentActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                adView.loadAd(request);
                                // This runs later on the UI thread, so the worker may sleep one
                                // more cycle before it sees the flag and exits.
                                isAdmobRequested = true;
                            }
                        });
                    }
                }
            } catch (Exception e) {
                // An interrupt from destroy wakes sleep with an InterruptedException, which ends
                // the thread here.
                e.printStackTrace();
            }
        }
    };

    // --------------------------------------------------------------------------

    public AdViewEx(Context context) throws Exception {
        super(context);

        if (!isDisabled)
            init(context, null);
    }

    // --------------------------------------------------------------------------

    public AdViewEx(Context context, AttributeSet attrs) throws Exception {
        super(context, attrs);

        if (!isDisabled)
            init(context, attrs);
    }

    // --------------------------------------------------------------------------

    public AdViewEx(Context context, AttributeSet attrs, int defStyle) throws Exception {
        super(context, attrs, defStyle);

        if (!isDisabled)
            init(context, attrs);
    }

    // --------------------------------------------------------------------------

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // The listener is set on the shared banner, so a click goes to the activity of the
        // instance that was inflated last.
        homeBanner.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                homeBanner.bannerClicked(currentActivity);
            }
        });

    }

    // --------------------------------------------------------------------------

    void init(Context context, AttributeSet attrs) throws Exception {

        // A non-Activity context leaves currentActivity null, which selects the XML-attribute
        // AdView constructor below.
        if (context instanceof Activity)
            currentActivity = (Activity) context;

        // Created once and reused by later instances, until the instance holding it is destroyed.
        if (homeBanner == null) {
            homeBanner = new FutoshikiBanner(context);
            homeBanner.setClickable(true);
        }

        // Only the first instance, or the first one after destroy, builds the AdView and starts
        // its thread. When useGoogleAds is false, only the house banner is shown.
        if (adView == null && useGoogleAds) {

            if (currentActivity != null) {
                adView = new AdView(currentActivity);

                adView.setAdSize(AdSize.SMART_BANNER);
                // The ad unit id is looked up by resource name in the app package at run time. If
                // no such string exists, the lookup yields 0 and getString throws.
                adView.setAdUnitId(currentActivity.getString(currentActivity
                        .getBaseContext()
                        .getResources()
                        .getIdentifier("string/banner_ad_unit_id", null,
                                currentActivity.getBaseContext()
                                        .getPackageName())));
            } else {
                // Here the AdView takes its size and ad unit id from the layout's XML attributes.
                adView = new AdView(context, attrs);
            }

            adView.setLayoutParams(new RelativeLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

            // In the layout editor preview, no listener is attached and no thread is started.
            if (!isInEditMode()) {
                adView.setAdListener(new AdListener() {
                    @Override
                    public void onAdLoaded() {
                        homeBanner.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAdFailedToLoad(int errorCode) {
                        homeBanner.setVisibility(View.VISIBLE);
                    }

                });
            }

            // Built once and reused by every later AdView.
            if (request == null)
                request = buildAdRequest();

            if (!isInEditMode())
                thread.start();
        }


        if (useGoogleAds) {
            // A view can have only one parent, and addView throws if it is still attached, so the
            // shared view is first removed from the previous instance.
            ViewGroup parent = (ViewGroup) adView.getParent();
            if (parent != null)
                parent.removeView(adView);
            addView(adView);
        }

        ViewGroup parent = (ViewGroup) homeBanner.getParent();
        if (parent != null)
            parent.removeView(homeBanner);
        // Added after the AdView, so it is drawn over the ad while it is visible.
        addView(homeBanner);
    }

    // --------------------------------------------------------------------------

    AdRequest buildAdRequest() {
        Bundle extras = new Bundle();
        // Asks AdMob to serve only ads rated for general audiences.
        extras.putString("max_ad_content_rating", "G");

        return new AdRequest.Builder()
                .addNetworkExtrasBundle(AdMobAdapter.class, extras).build();
    }

    // --------------------------------------------------------------------------

    public void destroy() {
        // Only the instance holding the shared views releases them, so that the next instance
        // creates its own.
        if (adView != null && adView.getParent() == this) {
            adView.destroy();
            adView = null;
            homeBanner.destroy();
            homeBanner = null;
            // Wakes the waiting thread so that it exits.
            thread.interrupt();
        }
    }

    // --------------------------------------------------------------------------

    public void resume() {
        // After destroy, adView is null and this does nothing until a new instance creates another
        // one.
        if (adView != null) {
            adView.resume();
        }
    }

    // --------------------------------------------------------------------------

    public void pause() {
        if (adView != null) {
            adView.pause();
        }
    }

}
