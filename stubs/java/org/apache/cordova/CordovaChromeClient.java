/*
 * Stand-in for Cordova 2.x (not served in this API; the registry has only 10.x and 14.x): the members of
 * org.apache.cordova.CordovaChromeClient that BrowserActivity calls.
 */
package org.apache.cordova;

import android.webkit.WebChromeClient;

import org.apache.cordova.api.CordovaInterface;

/**
 * Takes the browser calls of a CordovaWebView (progress, new windows) for its Activity.
 */
public class CordovaChromeClient extends WebChromeClient {

    protected final CordovaInterface cordova;

    public CordovaChromeClient(CordovaInterface cordova) {
        this.cordova = cordova;
    }
}
