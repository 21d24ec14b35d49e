package com.pelvavik;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.os.Handler;
import android.view.View;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Robolectric's WebView has no engine behind it and gives no handler. A phone's WebView gives the
 * handler of the window it is attached to, as any view does; this shadow does the same, so that
 * the bridge can post to the UI thread. Registered in robolectric.properties.
 */
@Implements(WebView.class)
public class WebViewHandlerShadow extends ShadowWebView {
    @RealObject
    private WebView realWebView;

    @Implementation
    protected Handler getHandler() {
        return reflector(ViewReflector.class, realWebView).getHandler();
    }

    @ForType(View.class)
    interface ViewReflector {
        @Direct
        Handler getHandler();
    }
}
