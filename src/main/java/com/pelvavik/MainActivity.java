/*
 * Hosts one WebView that loads an HTML page from the app's assets and links it to native code. A
 * JsObject is exposed to page script, the back key is forwarded to the page's _onBackButton
 * function, and the volume keys adjust the music stream. In-app billing goes through a bound
 * service whose binder is stored in mService; purchase checks, price lookups and purchase flows
 * all use it, and hasAds relies on the "no_ads" purchase to hide the banner. Layouts and views are
 * found by name through getIdentifier. The chosen language and orientation persist in the
 * activity's private preferences.
 */
package com.pelvavik;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.vending.billing.IInAppBillingService;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity {
	AdViewEx adView = null;
	/**
	 * Null until the billing connection arrives and again after it drops; every billing method
	 * below depends on it.
	 */
	IInAppBillingService mService = null;
	JsObject host = null; 
	private boolean mAlternateTitle = false;
	
	@SuppressWarnings("deprecation")
	public static void setCurrent(String language, Activity activity) {
			if (activity == null)
				return;
		 	Locale locale = new Locale(language);
	        Locale.setDefault(locale);
	        Configuration config = new Configuration();
	        config.locale = locale;
	        activity.getBaseContext().getResources().updateConfiguration(config, activity.getBaseContext().getResources().getDisplayMetrics());
	        activity.getApplicationContext().getResources().updateConfiguration(config, activity.getBaseContext().getResources().getDisplayMetrics());
	        activity.getResources().updateConfiguration(config, activity.getBaseContext().getResources().getDisplayMetrics());
	        SharedPreferences setting = activity.getPreferences(Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = setting.edit();
			editor.putString("languagePref", language);
		    // commit writes synchronously, so the value is stored before the method returns.
		    editor.commit();
	}
	
	@Override
	public void onResume() {
		// adView stays null until it is found in onCreate or in the billing connection callback.
		if (adView != null)
			adView.resume();
		
		super.onResume();
	}
	
	@Override
	public void onPause() {
		if (adView != null)
			adView.pause();
		
		super.onPause();
	}
	
	private AudioManager mAudioManager = null;
	
	public AudioManager getAudioManager()
	{
		// Fetched on first use and cached for later key presses.
		if (mAudioManager == null)
			mAudioManager = (AudioManager)getSystemService(Activity.AUDIO_SERVICE);
		return mAudioManager;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// When the lookup does not throw, back is always consumed, so the system never finishes
		// the activity on its own and the page decides what back does. Volume keys change
		// STREAM_MUSIC with the system volume UI shown. Other keys, or an exception, return false
		// so default handling applies.
		try {
			if (keyCode == KeyEvent.KEYCODE_BACK)
	    	{
				WebView wv = ((WebView)findViewById(this.getBaseContext().getResources().getIdentifier("id/webView1",null,this.getBaseContext().getPackageName())));
				if (wv != null)
					wv.loadUrl("javascript:_onBackButton()");
	    		return true;	
	    	}
			if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)
	    	{
	    		this.getAudioManager().adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
	    		return true;	
	    	}
	    	else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP)
	    	{
	    		this.getAudioManager().adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
	    		return true;
	    	}
		}
		catch (Exception e) {}
    	return false;
	}
	
	/**
	 * Binding is asynchronous. Until onServiceConnected runs, IsItemPurchased returns -1, so the
	 * ad check is repeated here once purchases can be read.
	 */
	ServiceConnection mServiceConn = new ServiceConnection() {
	   @Override
	   public void onServiceDisconnected(ComponentName name) {
	       mService = null;
	   }

	   @Override
	   public void onServiceConnected(ComponentName name, IBinder service) {
		   Log.d("BILLING", "onServiceConnected");
	       mService = IInAppBillingService.Stub.asInterface(service);
	       try {
	    	   adView = ((AdViewEx)findViewById(MainActivity.this.getBaseContext().getResources().
     				  getIdentifier("id/adView3",null,
     						  MainActivity.this.getBaseContext().getPackageName())));
	    	   if (adView != null && !hasAds())
	    		   adView.setVisibility(View.GONE);
	       }
	       catch (Exception e) {}
	   }
	};

	/**
	 * Only a result of exactly 1 hides ads. The other results all mean ads are shown: -1 (not
	 * bound), -2 (exception), -3 (bad response code) and 0 (not owned).
	 */
	public  boolean hasAds() {
		try {
			int purchased = IsItemPurchased("no_ads");
			if (purchased == 1)
				return false;
			else
				return true;
		}
		catch (Exception e) {
			return true;
		}
	}
	 
	/**
	 * "PORT" and "LAND" lock the orientation. Anything else, including the default "AUTO", gives
	 * SCREEN_ORIENTATION_USER.
	 */
	public void ApplyAppScreenOrientation() {
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		String appScreenOrient = prefs.getString("_FFFFFFFF_APP_SCREEN_ORIENT", "AUTO");
		if (appScreenOrient.equals("PORT"))
		{
			this.setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		else if (appScreenOrient.equals("LAND"))
		{
			this.setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
		else
		{
			this.setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_USER);
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// A window feature must be requested before content is added, so this runs before
		// setContentView.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		
		this.setContentView(this.getBaseContext().getResources().getIdentifier("layout/main",null,this.getBaseContext().getPackageName()));

		// mService is still null on a fresh instance, so hasAds is true here and the ads SDK is
		// initialized on every create.
		if (hasAds())
		{
			MobileAds.initialize(this, 
				this.getString(getBaseContext().getResources().getIdentifier(
						"string/admob_app_id", null, getBaseContext().getPackageName())));		
		}
		
		ApplyAppScreenOrientation();

       // The connection result arrives later through mServiceConn.
       Intent serviceIntent = new Intent(
               "com.android.vending.billing.InAppBillingService.BIND");
		serviceIntent.setPackage("com.android.vending");
       try
       {
	       bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
       }
       catch (Exception e)
       {
    	   Log.d("com.android.vending", e.toString());
       }
		
		// hasAds is still true at this point, so the banner stays visible. onServiceConnected
		// repeats this check.
		try {
			this.adView = ((AdViewEx)findViewById(this.getBaseContext().getResources().
				  getIdentifier("id/adView3",null,
						  this.getBaseContext().getPackageName())));
	        if (adView != null && !hasAds())
	        	adView.setVisibility(View.GONE);
		}
		catch (Exception e) {
		}
		
		final WebView webView = (WebView)findViewById(this.getBaseContext().getResources().
				  getIdentifier("id/webView1",null,this.getBaseContext().getPackageName()));

		// The bridge object is created only once per activity instance.
		if (host == null)
			host = new JsObject(this, webView);
		webView.setWebChromeClient(new WebChromeClient());
		webView.setWebViewClient(new MyWebViewClient());
		
	    WebSettings settings = webView.getSettings();
	    settings.setJavaScriptEnabled(true);
	    webView.setHorizontalScrollBarEnabled(false);
		webView.setVerticalScrollBarEnabled(true);
	    settings.setUserAgentString("ANDROID");
	    settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
	    // Page script reaches the JsObject through the global name host_ANDROID.
	    webView.addJavascriptInterface(host, "host_ANDROID");
	    
	    String _pageName = null;
	    Bundle extras = getIntent().getExtras();
	    if(extras != null) {
	    	_pageName = extras.getString("PageName");
	    }
	    if (_pageName == null || !isAssetPageName(_pageName))
	    	_pageName = "index";
	    
	    try
	    {
			// These setters exist only from API level 16.
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN)
			{
				// Pages in the assets load other local files
				settings.setAllowUniversalAccessFromFileURLs(true);
				settings.setAllowFileAccessFromFileURLs(true);
			}
	    } catch (Exception e) {}
  	    
	    webView.loadUrl("file:///android_asset/"+_pageName+".html");
	}
	
	/**
	 * Rejects names containing '?' or '#', and any name that has a ".." segment after
	 * percent-decoding, splitting on both slash kinds. For example, "levels/%2E%2E/x" decodes to
	 * "levels/../x" and is rejected, while "levels/one" passes.
	 */
	private static boolean isAssetPageName(String pageName) {
		if (pageName.indexOf('?') >= 0 || pageName.indexOf('#') >= 0)
			return false;
		String decoded = Uri.decode(pageName);
		for (String segment : decoded.split("[/\\\\]")) {
			if (segment.equals(".."))
				return false;
		}
		return true;
	}
	
	/**
	 * Restricts ads to G-rated content through the AdMob network extras and registers the listed
	 * devices as test devices.
	 */
	AdRequest buildAdRequest() {
		
	    Bundle extras = new Bundle();
	    extras.putString("max_ad_content_rating", "G");
	    
	    return new AdRequest.Builder()
	    		.addNetworkExtrasBundle(AdMobAdapter.class, extras)
	    		.addTestDevice("920CAFD70B29417630C9EB362EB09F82")
	    		.addTestDevice("A5BCDC7D04F5BEE0A104FCF355910247")
	    		.addTestDevice("7E612AC112CE16C298D63A741FF55724")
	    		.addTestDevice("F40E61B01FE8420A91463AB68E7BDF14")
	    		.addTestDevice("D88BF89A11100B92A4F2129C1430F994")
	    		.addTestDevice("F1F8D4478F39A747983834CA12DB1CBB")
	    		.build();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	   // 1001 is the request code used by PurchaseItem. The banner is hidden only when the result
	   // is RESULT_OK and the purchase JSON names "no_ads". Malformed JSON is printed and
	   // otherwise ignored.
	   if (requestCode == 1001) {           
	      if (data == null) return;
	      String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");

	       if (purchaseData == null) return;
	       
	       if (resultCode == RESULT_OK) {
	           try {
	               JSONObject jo = new JSONObject(purchaseData);
	               String productId = jo.getString("productId");
	               if (productId == null)
	            	   return;
	               if (productId.equals("no_ads"))
	               {
	            	   adView = ((AdViewEx)findViewById(MainActivity.this.getBaseContext().getResources().
	        				  getIdentifier("id/adView3",null,
	        						  MainActivity.this.getBaseContext().getPackageName())));
	            	   if (adView != null)
	            		   adView.setVisibility(View.GONE);
	               }
	           }
	           catch (JSONException e) {
	               e.printStackTrace();
	           }
	       }
	  }
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		    super.onConfigurationChanged(newConfig);
		    
		    if (host != null)
		    {
			    try
			    {
			    	SharedPreferences setting = getPreferences(Context.MODE_PRIVATE);
		    	    String language = setting.getString("languagePref", null);
		    	    if (language != null)
		    	    	host.setCurrentLanguage(language);
			    }
			    catch (Exception e)
			    {}
		    }
	}

	@Override
	public void onDestroy() {
	    if (adView != null)
	    	adView.destroy();
	    // mService is non-null only while connected, so the service is unbound only when a binding
	    // is live.
	    if (mService != null)
	       this.unbindService(mServiceConn);
	    if (host != null && host.player != null)
	       host.player.release();
	    super.onDestroy();
	}
	
	/**
	 * Asks billing API version 3 for a buy intent with a fixed payload string. Response 0 starts
	 * the purchase UI with request code 1001, and the outcome arrives in onActivityResult. The
	 * method itself returns false in every case. An unbound service throws inside the try and is
	 * only printed.
	 */
	public boolean PurchaseItem(String sku) {
        try {
            Bundle buyIntentBundle = mService.getBuyIntent(3, this.getPackageName(),
                 sku, "inapp", "bGoa+V7g/yqDXvKRqq+JTFn4uQZbPiQJo4pf9RzJ");

            int response = buyIntentBundle.getInt("RESPONSE_CODE");
            if (response == 0)
            {
	            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
	            
	            startIntentSenderForResult(pendingIntent.getIntentSender(),
	          		   1001, new Intent(), Integer.valueOf(0), Integer.valueOf(0),
	                     Integer.valueOf(0));
            }
            else Log.d("IN-APP", "PurchaseItem: response = " + response);
            
        } catch (Exception e) { e.printStackTrace(); }
        return false;
    }
	
	/**
	 * Queries details for this one SKU and returns the "price" string of the matching entry. It
	 * returns null on a nonzero response, when no entry matches, or on any exception, including an
	 * unbound service.
	 */
	public String GetPurchasePrice(String sku){
        try {
        	ArrayList<String> skuList = new ArrayList<String> ();
        	skuList.add(sku);
        	Bundle querySkus = new Bundle();
        	querySkus.putStringArrayList("ITEM_ID_LIST", skuList);
        	Bundle skuDetails = mService.getSkuDetails(3, this.getPackageName(), "inapp", querySkus);
        	int response = skuDetails.getInt("RESPONSE_CODE");
            if (response == 0)
            {
	            ArrayList<String> responseList
	              = skuDetails.getStringArrayList("DETAILS_LIST");
	            
		        for (String thisResponse : responseList) {
		          JSONObject object = new JSONObject(thisResponse);
		          String productId = object.getString("productId");
		          String price = object.getString("price");
		          Log.d("IN-APP", "Available " + productId + " = " + price);
		          if (productId.equals(sku))
		        	  return price;
		        }
            }
            else Log.d("IN-APP", "GetPurchasePrice: response = " + response);
        } catch (Exception e) { e.printStackTrace(); }
        return null;
    }
		
	/**
	 * Returns 1 when owned, 0 when absent from the returned list, -1 when not bound, -2 on
	 * exception and -3 on a nonzero response code.
	 */
	public int IsItemPurchased(String sku)
	{
        try {
        	if (mService == null) {
        		return -1;
        	}

			Bundle ownedItems = mService.getPurchases(3, this.getPackageName(), "inapp", null);

			int response = ownedItems.getInt("RESPONSE_CODE");
			if (response == 0)
			{
				ArrayList<String>  ownedSkus =
				   ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
				ArrayList<String> purchaseDataList =
				   ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
				ArrayList<String> signatureList =
				   ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
				String continuationToken =
				   ownedItems.getString("INAPP_CONTINUATION_TOKEN");
   	
				// The three lists are parallel and are read together by index i.
				for (int i = 0; i < purchaseDataList.size(); ++i) {
					String purchaseData = purchaseDataList.get(i);
					String signature = signatureList.get(i);
					String purchasedSku = ownedSkus.get(i);
					Log.d("IN-APP", purchaseData + " " + signature + " " + purchasedSku);
					if (purchasedSku.equals(sku))
						return 1;
				}
			}
			else
			{
				Log.d("IN-APP", "IsItemPurchased: response = " + response);
				return -3;
			}
        } catch (Exception e) { e.printStackTrace(); return -2; }
        return 0;
	}
	
	public MainActivity()
	{
		
	}
	
	public void recreateActivity()
	{
		this.finish();
		// Starts the new instance with the same intent, so its PageName extra and the page it
		// selects carry over.
		this.startActivity(this.getIntent());
	}
	 
	public void ShowBusyIndicator(String text) {
		// A null text throws here on the caller's thread, before anything is posted. The view work
		// then runs on the UI thread, so callers on other threads are allowed.
		final String BusyTextSave = new String(text);
		runOnUiThread(new Runnable() {
		 public void run() {
			RelativeLayout busy_indicator = ((RelativeLayout)findViewById(MainActivity.this.getBaseContext().getResources().
					getIdentifier("id/busy_indicator",null,
							MainActivity.this.getBaseContext().getPackageName())));
			if (busy_indicator != null)
				busy_indicator.setVisibility(View.VISIBLE);
			TextView busy_text = ((TextView)findViewById(MainActivity.this.getBaseContext().getResources().
					getIdentifier("id/busy_indicator_text",null,
							MainActivity.this.getBaseContext().getPackageName())));
			if (busy_text != null) {
				busy_text.setText(BusyTextSave);
			}
		 }
		});
	}
	
	public void HideBusyIndicator() {
		runOnUiThread(new Runnable() {
		 public void run() {
			RelativeLayout busy_indicator = ((RelativeLayout)findViewById(MainActivity.this.getBaseContext().getResources().
					getIdentifier("id/busy_indicator",null,
							MainActivity.this.getBaseContext().getPackageName())));
			// INVISIBLE rather than GONE, so the indicator keeps its layout space.
			if (busy_indicator != null)
				busy_indicator.setVisibility(View.INVISIBLE);
		 }
		});
	}
}
