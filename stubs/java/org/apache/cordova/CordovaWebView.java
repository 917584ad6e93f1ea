/*
 * Stand-in for Cordova 2.x (not served in this API; the registry has only 10.x and 14.x): the members of
 * org.apache.cordova.CordovaWebView that BrowserActivity calls.
 */
package org.apache.cordova;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.cordova.api.CordovaInterface;

/**
 * A WebView that loads only white-listed URLs (others go to the outside browser) and reports a page
 * that has not finished within the "loadUrlTimeoutValue" property as an error to its client.
 */
public class CordovaWebView extends WebView {

    private static final int DEFAULT_TIMEOUT = 20000;

    private final CordovaInterface cordova;
    private final List<String> whiteList = new ArrayList<String>();
    private WebViewClient viewClient;
    private String loadingUrl;

    /**
     * A context that is not a CordovaInterface throws ClassCastException here; Cordova's own view
     * only logs it.
     */
    public CordovaWebView(Context context) {
        super(context);
        cordova = (CordovaInterface) context;
    }

    /**
     * "*" allows every URL; otherwise the host origin, and with subdomains every host that ends in it.
     */
    public void addWhiteListEntry(String origin, boolean subdomains) {
        whiteList.add(subdomains && !"*".equals(origin) ? "." + origin : origin);
    }

    public boolean isUrlWhiteListed(String url) {
        String host = Uri.parse(url).getHost();
        for (String entry : whiteList) {
            if ("*".equals(entry) || host != null
                    && (host.equals(entry) || entry.startsWith(".") && ("." + host).endsWith(entry))) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void setWebViewClient(WebViewClient client) {
        viewClient = client;
        super.setWebViewClient(client);
    }

    @Override
    public void loadUrl(String url) {
        if (startLoading(url)) {
            super.loadUrl(url);
        }
    }

    @Override
    public void loadUrl(String url, Map<String, String> additionalHttpHeaders) {
        if (startLoading(url)) {
            super.loadUrl(url, additionalHttpHeaders);
        }
    }

    private boolean startLoading(final String url) {
        if (!isUrlWhiteListed(url)) {
            cordova.getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            return false;
        }
        loadingUrl = url;
        int timeout = cordova.getActivity().getIntent().getIntExtra("loadUrlTimeoutValue", DEFAULT_TIMEOUT);
        postDelayed(new Runnable() {
            public void run() {
                if (url.equals(loadingUrl)) {
                    loadingUrl = null;
                    stopLoading();
                    if (viewClient != null) {
                        viewClient.onReceivedError(CordovaWebView.this, WebViewClient.ERROR_TIMEOUT,
                                "The connection to the server timed out.", url);
                    }
                }
            }
        }, timeout);
        return true;
    }

    void pageFinished() {
        loadingUrl = null;
    }
}
