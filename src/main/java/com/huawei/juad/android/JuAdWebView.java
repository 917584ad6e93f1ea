/*
 * A WebView that shows banner markup with JavaScript on, UTF-8 text, a black background and no
 * scrollbars. showAdBanner expects a script string containing a document.write(" call. It takes
 * the text between that call and the next closing quote-paren, wraps it in an html body and loads
 * it.
 */
package com.huawei.juad.android;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.huawei.juad.android.util.JuAdLog;

import java.lang.ref.WeakReference;

/**
 * 
 * 建立WebView，并广告数据加载进来
 */
public class JuAdWebView extends WebView {

	private JuAdWebviewClient webViewClient;
	
	public WeakReference<RelativeLayout> superViewReference;

	public JuAdWebView(Context context, String appkey, WeakReference<RelativeLayout> superViewReference) {
		super(context);
		this.superViewReference = superViewReference;
		initWebView(context);
	}

	/**
	 * 初始化webvview
	 * 
	 * @param context
	 *            Context
	 */
	@SuppressLint("SetJavaScriptEnabled")
	@SuppressWarnings("deprecation")
	private void initWebView(Context context) {
		getSettings().setJavaScriptEnabled(true);
		getSettings().setDefaultTextEncodingName("UTF-8");
		webViewClient = new JuAdWebviewClient();
		setWebViewClient(webViewClient);
		setBackgroundColor(Color.BLACK);
		setHorizontalScrollBarEnabled(false);
		setVerticalScrollBarEnabled(false);
		Log.i("testua",
				"getSettings().getUserAgentString() = "
						+ getSettings().getUserAgentString());
	}

	/**
	 * 显示广告
	 * @param webviewUrl
	 *            加载广告条的Url
	 */
	public synchronized void showAdBanner(String webviewUrl) {

		JuAdLog.v("JuAdWebView", "showAdBanner webviewUrl====" + webviewUrl);

		// "document.write(" plus the opening quote is 16 characters, so begin + 16 is where the
		// quoted markup starts.
		int begin = webviewUrl.indexOf("document.write(");// 字符串起始位置
		int end = webviewUrl.indexOf("\")", begin + 16);// 字符串结束位置

		// If either marker is missing, nothing is loaded and the current content stays.
		if (begin < 0 || end < 0) {
			return;
		}

		// Example: document.write("<b>x</b>") gives begin 0 and data "<b>x</b>".
		String data = webviewUrl.substring(begin + 16, end);

		StringBuffer html = new StringBuffer();
		html.append("<html><body>").append(data);
		html.append("</body></html>");

		loadDataWithBaseURL(null, html.toString(), "text/html", "UTF-8",
				null);

	}

}
