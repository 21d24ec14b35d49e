/*
 * Shows a rotating banner that promotes puzzle apps, choosing a random ad for the current language
 * from a table filled in init. init inflates a layout found by name in the host app's package,
 * shows a first ad, then starts a thread that calls RefreshAd every minute on the UI thread until
 * destroy interrupts it. RefreshAd stores the chosen ad's package in currentAdPackage, which
 * bannerClicked uses to open that app's store page. The language comes from a saved "languagePref"
 * value, or else from the default locale. The context must be an Activity, since the timer and the
 * preference lookup both cast it.
 */
package com.pelvavik.banners;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Random;

public class FutoshikiBanner extends RelativeLayout {
	Context _context;
	String defPack;
	private Random randomGenerator = new Random();

	/**
	 * Maps a lowercase language code to its ads. Each entry has an equal chance of being picked,
	 * so an app listed more often appears more often: "en" holds 10 entries, 4 of them for
	 * Futoshiki, so Futoshiki shows with chance 4/10.
	 */
	HashMap<String, ArrayList<FutoshikiBannerData>> banners = new HashMap<String, ArrayList<FutoshikiBannerData>>();

	/**
	 * Creates the language's list on first use and keeps duplicate entries, which is how repeated
	 * ads gain weight.
	 */
	void AddAd(String lang, FutoshikiBannerData data)
	{
		if (!banners.containsKey(lang)) banners.put(lang, new ArrayList<FutoshikiBannerData>());

		banners.get(lang).add(data);

	}


/**
 * Stays null until a refresh runs while the banner is visible, and bannerClicked does nothing
 * while it is null.
 */
String currentAdPackage = null;

/**
 * Fetched on first use in localStorage_getItem and reused afterwards.
 */
SharedPreferences sharedPref = null;

Thread timer = null;

public FutoshikiBanner(Context context) {
        super(context);
        init(context, null);
	}

public FutoshikiBanner(Context context, AttributeSet attrs) {
	        super(context, attrs);
	        init(context, attrs);
	}

public FutoshikiBanner(Context context, AttributeSet attrs, int defStyle) {
	        super(context, attrs, defStyle);
	        init(context, attrs);
	}

void init(Context context, AttributeSet attrs)
{
	_context = context;

	defPack = context.getPackageName();
	

	AddAd("ru", new FutoshikiBannerData("com.example.android.futoshiki", "Футошики", "12000 бесплатных уровней!", "drawable/futoshiki"));

	AddAd("en", new FutoshikiBannerData("com.example.android.futoshiki", "Futoshiki", "New sudoku style puzzle.", "drawable/futoshiki"));
	AddAd("en", new FutoshikiBannerData("com.example.android.futoshiki", "Futoshiki", "Great time killer.", "drawable/futoshiki"));
	AddAd("en", new FutoshikiBannerData("com.example.android.futoshiki", "Futoshiki", "12000 puzzles for free!", "drawable/futoshiki"));
	AddAd("en", new FutoshikiBannerData("com.example.android.futoshiki", "Futoshiki", "Funny logic puzzle game.", "drawable/futoshiki"));

	AddAd("en", new FutoshikiBannerData("com.example.no4inarow", "No Four in a Row", "Entertaining puzzle, requires great attention during solving.", "drawable/no4inarow"));
	AddAd("ru", new FutoshikiBannerData("com.example.no4inarow", "No Four in a Row", "Занимательная головоломка требующая большого внимания.", "drawable/no4inarow"));

	AddAd("en", new FutoshikiBannerData("com.example.android.suguru", "Suguru", "6000 levels of Suguru puzzle game.", "drawable/suguru"));
	AddAd("ru", new FutoshikiBannerData("com.example.android.suguru", "Сугуру", "6000 уровней головоломки Сугуру.", "drawable/suguru"));

	AddAd("en", new FutoshikiBannerData("com.example.android.kropki.puzzle", "Kropki Puzzle", "6000 levels of KROPKI puzzle game.", "drawable/kropki"));
	AddAd("ru", new FutoshikiBannerData("com.example.android.kropki.puzzle", "Кропки", "6000 уровней игры-головоломки КРОПКИ.", "drawable/kropki"));

	AddAd("en", new FutoshikiBannerData("com.example.android.binary1001", "Binary.1001", "Challenging logic puzzle that helps relieve stress.", "drawable/binary"));
	AddAd("en", new FutoshikiBannerData("com.example.android.binary1001", "Binary.1001", "Challenging logic puzzle.", "drawable/binary"));
	AddAd("en", new FutoshikiBannerData("com.example.android.binary1001", "Binary.1001", "Helps relieve stress.", "drawable/binary"));
	AddAd("ru", new FutoshikiBannerData("com.example.android.binary1001", "Binary.1001", "Помогает снять стресс и скоротать время.", "drawable/binary"));
	AddAd("ru", new FutoshikiBannerData("com.example.android.binary1001", "Binary.1001", "Помогает скоротать время.", "drawable/binary"));
	AddAd("ru", new FutoshikiBannerData("com.example.android.binary1001", "Binary.1001", "Помогает снять стресс.", "drawable/binary"));
	AddAd("ru", new FutoshikiBannerData("com.example.android.binary1001", "Binary.1001", "Логическая головоломка.", "drawable/binary"));



	// The layout is resolved by name in the host app's package, so that app must provide
	// futoshiki_banner with the ids RefreshAd looks up.
	int bannerID = _context.getResources().getIdentifier("layout/futoshiki_banner", null, defPack);

	// The children are attached to this view, which is what lets the findViewById calls in
	// RefreshAd find them.
	inflate(_context, bannerID, this);



	// 0. Show the first ad, then launch refresh timer
	RefreshAd();
	 
	    // Each pass sleeps 60 seconds and then posts RefreshAd to the UI thread, because views may
	    // only be changed there. An error inside one refresh is caught within the runnable, so the
	    // loop carries on. When destroy interrupts the sleep, the outer catch ends the loop.
	    timer = new Thread()
	    {
	        public void run()
	        {
	            try 
	            {
	                // The loop never stops on its own; destroy() interrupts the sleep, which ends it.
	                while(true) {
	                    sleep(60 * 1000);
	                    ((Activity) context).runOnUiThread(new Runnable() {
	                        @Override
	                        public void run()
	                        {
	                            try
	                            {
	                              RefreshAd();
	                            }
	                            catch (Exception e)
	                            {
	                                e.printStackTrace();
	                            }
	                        }
	                    });

	                }
	            } catch (Exception e) {
	                e.printStackTrace();
	            }
	        }
	    };
	 
	    timer.start();
}

/** Stops the refresh timer, so the banner no longer holds its activity. */
public void destroy()
{
	timer.interrupt();
}

public void bannerClicked(Context context)
{
	if (currentAdPackage == null) return;

	try 
	{
		// The market: link is tried first. If no app can handle it, ActivityNotFoundException
		// leads to the web store link instead. NEW_TASK is added because the given context may not
		// be an Activity.
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + currentAdPackage));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(intent);
	} catch (ActivityNotFoundException anfe) {
					    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + currentAdPackage));
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

					    context.startActivity(intent);
	}
}

private void RefreshAd()
{
	// A banner that is not visible skips the refresh, so currentAdPackage keeps the previous ad.
	if (getVisibility() != VISIBLE) return;

	// 1. Get current language
	String currentLang = this.getCurrentLanguage();
					

	// 2. Get random ad from this language
	ArrayList<FutoshikiBannerData> langAds = banners.get("en");
	// A language with no list, such as "de", falls back to the "en" ads.
	if (banners.containsKey(currentLang)) langAds = banners.get(currentLang);

	int adsTotal = langAds.size();
	// Gives an index in [0, size), so every list used here must hold at least one ad.
	int adID = randomGenerator.nextInt(adsTotal);
	FutoshikiBannerData bannerData = langAds.get(adID);

	// 3. Update ad images, texts

	Resources r = getResources();

	TextView bannerAppName = (TextView) findViewById(r.getIdentifier("id/banner_appname", null, defPack));
	if (bannerAppName != null) bannerAppName.setText(bannerData.AppName);

	TextView bannerAdText = (TextView) findViewById(r.getIdentifier("id/banner_adtext", null, defPack));
	if (bannerAdText != null) bannerAdText.setText(bannerData.AdText);

	ImageView bannerIcon = (ImageView) findViewById(r.getIdentifier("id/banner_icon", null, defPack));
	// IconName is a "type/name" string such as "drawable/futoshiki", resolved by name in the same
	// package as the layout.
	int iconID = r.getIdentifier(bannerData.IconName, null, defPack);
	if (bannerIcon != null) bannerIcon.setImageResource(iconID);

	// This is set even if some views were missing, so a click always opens the ad that was chosen
	// last.
	this.currentAdPackage = bannerData.PackageName;

	// 4. Update button
	TextView installButton = (TextView) findViewById(r.getIdentifier("id/install_button", null, defPack));
	if (installButton != null)
	{
		// Only "ru" has a translated label, and every other language gets the English one.
		if (currentLang.equals("ru"))
		{
			installButton.setText("УСТАНОВИТЬ");
		}
		else 
		{
			installButton.setText("INSTALL");
		}
	}
	
}

public String getCurrentLanguage()
{
	String lang = Locale.getDefault().getLanguage();
	if (lang == null) lang = "en";
	// The code is lowercased so that it matches the lowercase keys used in banners.
	if (lang != null) lang = lang.toLowerCase();

	// A stored preference overrides the locale. For example, with locale "en" and a stored "RU",
	// the result is "ru".
	String pickedLang = localStorage_getItem("languagePref");
	if (pickedLang != null) pickedLang = pickedLang.toLowerCase();

	if (pickedLang == null) return lang;
	else return pickedLang;
}

public String localStorage_getItem(String key)
{
	if (sharedPref == null)
	{
		// These are the activity's own private preferences, so "languagePref" must have been saved
		// through the same activity to be seen here.
		sharedPref = ((Activity)_context).getPreferences(Context.MODE_PRIVATE);
	}

	return sharedPref.getString(key, null);
}

}
