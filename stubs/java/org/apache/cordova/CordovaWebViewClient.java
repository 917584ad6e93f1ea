/*
 * Stand-in for Cordova 2.x (not served in this API; the registry has only 10.x and 14.x): the members of
 * org.apache.cordova.CordovaWebViewClient that BrowserActivity calls.
 */
package org.apache.cordova;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.apache.cordova.api.CordovaInterface;

/**
 * Takes the page calls of a CordovaWebView; a finished page ends its load timeout.
 */
public class CordovaWebViewClient extends WebViewClient {

    protected final CordovaInterface cordova;
    protected final CordovaWebView appView;

    public CordovaWebViewClient(CordovaInterface cordova, CordovaWebView view) {
        this.cordova = cordova;
        this.appView = view;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        appView.pageFinished();
    }
}
