/*
 * Keeps every link inside the WebView by never overriding URL loading, and ignores page load
 * errors.
 */
package com.pelvavik;

import android.webkit.WebView;
import android.webkit.WebViewClient;

public class MyWebViewClient extends WebViewClient {
		  @Override
		  public boolean shouldOverrideUrlLoading(WebView view, String url)
		  {
		     return false;
		  }
		  @Override
		  public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
		  {
		  }
		}
