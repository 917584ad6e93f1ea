/*
 * Routes navigation and page-load events from an ad's web view back to the ad view that hosts it.
 * Each callback casts the WebView to JuAdWebView and follows its superViewReference to the
 * JuAdView, so the client only works with views built that way. A tapped link is never loaded in
 * place: network URLs open either in the system browser or in BrowserActivity, depending on
 * JuAdUtil.openByOutSide. Page finish and load errors go to the view's listener as ad success or
 * failure.
 */
package com.huawei.juad.android;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.huawei.juad.android.util.JuAdLog;
import com.huawei.juad.android.util.JuAdUtil;

/**
 * 点击广告跳转时的处理类
 */
class JuAdWebviewClient extends WebViewClient {
    //当url发生改变时，会调用该方法
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
    	JuAdLog.v("JuAdWebviewClient", "shouldOverrideUrlLoading, url = " + url);
        JuAdWebView juAdWebview = ((JuAdWebView) view);
        JuAdView juAdView = (JuAdView) juAdWebview.superViewReference.get();
        Context context = juAdView.getContext();
        // Only network URLs as judged by URLUtil.isNetworkUrl are opened; anything else falls
        // through to the error toast below.
        if (context != null && URLUtil.isNetworkUrl(url)) {
        	
        	if (JuAdUtil.openByOutSide) {// 使用系统浏览器打开该链接地址
        		Intent outIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        		// On this branch the listener's onAdClicked is not called; only the
        		// internal-browser path reports the click.
        		context.startActivity(outIntent);
        	} else { // 使用内部BrowserActivity加载该链接
        		Intent intent = new Intent(context, BrowserActivity.class);
                intent.putExtra("url", url);
                // Any exception from starting the activity is caught, so a failed open only logs
                // and shows a toast instead of crashing the ad.
                try {
                    context.startActivity(intent);
                    // 广告跳转后调用广告主自己的onAdClicked方法
                    if (juAdView.getIJuAdListener() != null) {
                        juAdView.getIJuAdListener().onAdClicked();
                    }
                } catch (Exception e) {
                	JuAdLog.e("JuAdWebviewClient", e.toString());
                    Toast.makeText(context, "Server error, open failed!", Toast.LENGTH_SHORT).show();
                }
        	}
        	
        } else {
            Toast.makeText(context, "Server error, open failed!", Toast.LENGTH_SHORT).show();
        }
        // Returning true tells the WebView that the URL was handled here, so the ad page itself
        // never navigates away.
        return true;
    }

    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        JuAdWebView juAdWebview = ((JuAdWebView) view);
        JuAdView juAdView = (JuAdView) juAdWebview.superViewReference.get();
        // The frame and close button are added only once the ad page has loaded; invalidate then
        // forces a redraw that shows them.
        juAdView.addAdFrame();
        juAdView.addAdCloseButton();
        juAdView.invalidate();
        //页面加载完成时，调用广告主自己的onReceiveAdSuccess方法
        if(juAdView.getIJuAdListener() != null){
            juAdView.getIJuAdListener().onReceiveAdSuccess();
        }
        Log.i("JuAdWebviewClient", "onPageFinished");
    }
    
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
    	Log.i("JuAdWebviewClient", "onPageStarted, url = " + url);
    	super.onPageStarted(view, url, favicon);
    }
    
    public void onReceivedError(WebView view, int errorCode,
            String description, String failingUrl) {
    	Log.i("JuAdWebviewClient", "onReceivedError");
    	JuAdWebView juAdWebview = ((JuAdWebView) view);
        JuAdView juAdView = (JuAdView) juAdWebview.superViewReference.get();
        //加载网页失败，调用广告主自己的onReceiveFailed方法
    	if (juAdView.getIJuAdListener() != null) {
    		juAdView.getIJuAdListener().onReceiveFailed();
    	}
    	super.onReceivedError(view, errorCode, description, failingUrl);
    }
    
}
