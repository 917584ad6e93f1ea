/*
 * Shows an ad landing page in a Cordova web view, with a close button and a progress bar. On
 * creation the page slides up, and the close button fades in when that slide ends. AppViewClient
 * controls navigation. It records the first overridden URL as indexUrl, loads later links in the
 * same view with a Referer header, and closes the activity if startUrl starts loading again. The
 * back key walks the history until the current page is indexUrl, then closes. Downloads go to a
 * DownloadManager. The AdActionInfo stored for JuAdView.reportUrl is marked as having a download
 * task.
 */
package com.huawei.juad.android;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.webkit.DownloadListener;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.huawei.juad.android.data.AdActionInfo;
import com.huawei.juad.android.data.AdActionInfoMap;
import com.huawei.juad.android.manager.DownloadManager;
import com.huawei.juad.android.util.JuAdLog;
import com.huawei.juad.android.util.JuAdUtil;

import java.util.HashMap;
import java.util.Map;

import org.apache.cordova.CordovaChromeClient;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewClient;
import org.apache.cordova.DroidGap;
import org.apache.cordova.api.CordovaInterface;

/**
 * 内嵌网页的Activity
 * 
 * 
 */
public class BrowserActivity extends DroidGap {
	private static final String TAG="BrowserActivity";
	/**
	 * 2 * 60 * 1000 = 120000 ms page-load timeout passed to Cordova.
	 */
	private static final int REQ_TIME_OUT = 2 * 60 * 1000;
	private ImageView imageBtn;
	private static final String HTTP = "http://";
	private String startUrl;
	private String indexUrl = null;
	/**
	 * True until shouldOverrideUrlLoading first runs, which records indexUrl.
	 */
	private boolean isIndex = true;
	/**
	 * True until the first onPageStarted; onDestroy sets it back.
	 */
	private boolean isFirst = true ;
	private ProgressBar progressbar;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.init();
		super.setIntegerProperty("loadUrlTimeoutValue", REQ_TIME_OUT);
		super.setBooleanProperty("showTitle", false);
		// 获取启动URL
		Intent intent = getIntent();
		// Read from the "url" extra; it is loaded as-is at the end of onCreate.
		startUrl = intent.getStringExtra("url");
		JuAdLog.v(TAG, "startUrl = " + startUrl);
		// 开通所有网页权限
		appView.addWhiteListEntry("*", true);
		appView.setVisibility(RelativeLayout.VISIBLE);
		appView.getSettings().setBuiltInZoomControls(true);
		appView.getSettings().setLoadsImagesAutomatically(true);
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_0_1) {
			appView.getSettings().setAppCacheEnabled(true);
		}

		// 屏蔽URL跳转行为
		appView.setWebViewClient(new AppViewClient(this, appView));

		// The button is a square a tenth of the screen's short edge, e.g. 720 px gives 72 px.
		int btSize = JuAdUtil.getScreenShortEdgeLength(this) / 10;
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
		// The FILL_PARENT sizes above are replaced by btSize here.
		lp.height = btSize;
		lp.width = btSize;
		imageBtn = new ImageView(this);
		imageBtn.setBackgroundResource(getResources().getIdentifier(
				"big_off", "drawable", getPackageName()));
		imageBtn.setAdjustViewBounds(true);
		imageBtn.setLayoutParams(lp);
		addContentView(imageBtn, lp);
		// Hidden until the slide-in animation ends and fades it in.
		imageBtn.setVisibility(View.INVISIBLE);

		showSplashScreen(100);

		appearAnimation();

		addProgressBar();

		appView.setDownloadListener(new DownloadListener() {

			@Override
			public void onDownloadStart(String url, String userAgent,
					String contentDisposition, String mimetype,
					long contentLength) {
				startDownload(url, contentLength);
			}
		});

		appView.setWebChromeClient(new CordovaChromeClient(this) {
			@Override
			//支持多窗口重定向
	        public boolean onCreateWindow(WebView view, boolean dialog, boolean userGesture, Message resultMsg) {
	        	((WebView.WebViewTransport) resultMsg.obj).setWebView(view);
				resultMsg.sendToTarget();
				return true;
				}
			
			public void onProgressChanged(WebView view, int newProgress) {
				setProgressBarStatus(newProgress);
			}

		});

		// Loaded after the clients and listeners are set, so the first load uses them.
		appView.loadUrl(startUrl);

		imageBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// JavaScript is turned off before finishing, as on the other close paths.
				appView.getSettings().setJavaScriptEnabled(false);
				finish();
			}
		});
	}

	/**
	 * Below 100 the bar is shown and updated; at 100 it is hidden and the page is redrawn.
	 */
	private void setProgressBarStatus(int newProgress) {
		if (progressbar != null) {
			if (newProgress < 100) {
				if (progressbar.getVisibility() != View.VISIBLE) {
					progressbar.setVisibility(View.VISIBLE);
				}
				progressbar.setProgress(newProgress);
			} else {
				progressbar.setVisibility(View.INVISIBLE);
				appView.invalidate();
			}
		}
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			switch (event.getKeyCode()) {
			case KeyEvent.KEYCODE_BACK:
				JuAdLog.v(TAG, "dispatchKeyEvent, appView.getUrl() = " + appView.getUrl() + ", indexUrl = "+ indexUrl + ", super.appView.canGoBack() = " + appView.canGoBack());
				if (appView.canGoBack()) {//有浏览历史
					//如果indexUrl != null,且是返回BrowserActivity初始打开URL
					if(indexUrl == null || !appView.getUrl().equals(indexUrl)){
						appView.goBack();
						break;
					}
				}
				appView.getSettings().setJavaScriptEnabled(false);
				appView.stopLoading();
				appView.clearFocus();
				appView.clearHistory();
				finish();
				return true;
			}
		}
		return super.dispatchKeyEvent(event);
	}

	@Override
	public void onResume() {
		super.onResume();
		appView.requestFocus();
		WebView.enablePlatformNotifications();
	}

	@Override
	public void onStop() {
		super.onStop();
		WebView.disablePlatformNotifications();
	}

	private void addProgressBar() {
		progressbar = new ProgressBar(this, null,
				android.R.attr.progressBarStyleHorizontal);
		progressbar.setMax(100);
		FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(150, 8);
		flp.gravity = Gravity.BOTTOM | Gravity.CENTER;
		flp.bottomMargin = 10;
		addContentView(progressbar, flp);
	}

	/**
	 * Slides the page up from one view height below into place over 500 ms. When the slide ends,
	 * the close button fades in over 750 ms.
	 */
	private void appearAnimation() {
		TranslateAnimation translateAnimation = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
				0.0f, Animation.RELATIVE_TO_SELF, 1.0f,
				Animation.RELATIVE_TO_SELF, 0.0f);
		DecelerateInterpolator decelerateInterpolator = new DecelerateInterpolator();
		translateAnimation.setInterpolator(decelerateInterpolator);
		translateAnimation.setDuration(500);
		translateAnimation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				AlphaAnimation alphaAnimation = new AlphaAnimation(0.0F, 1.0F);
				alphaAnimation.setDuration(750);
				imageBtn.startAnimation(alphaAnimation);
				imageBtn.setVisibility(View.VISIBLE);
			}
		});
		// setAnimation only schedules the animation; it runs when the view is next drawn.
		appView.setAnimation(translateAnimation);
	}

	class AppViewClient extends CordovaWebViewClient {

		public AppViewClient(CordovaInterface cordova, CordovaWebView view) {
			super(cordova, view);
		}

		/**
		 * 屏蔽多次重定向的问题
		 */
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// The first page start is let through. A later start on startUrl, such as a redirect
			// back to it, stops loading and closes the activity.
			if(!isFirst && url != null){
				JuAdLog.v(TAG, "onPageStarted, isFirst = " + isFirst  + ", url = "+url + ", indexUrl = " + indexUrl + ", startUrl = " +startUrl + "url.equals(indexUrl) = " + (url.equals(indexUrl) ? 0 : 1) + ", url.equals(startUrl) = " + (url.equals(startUrl) ? 0 : 1));
				if (url.equals(startUrl)) {
					appView.stopLoading();
					appView.getSettings().setJavaScriptEnabled(false);
					appView.clearFocus();
					appView.clearHistory();
					finish();
					return ;
				}
			}
			isFirst = false;
			super.onPageStarted(view, url, favicon);
		}
		
		@Override
		public void onTooManyRedirects(WebView view, Message cancelMsg,
				Message continueMsg) {
			super.onTooManyRedirects(view, cancelMsg, continueMsg);
			// After the superclass handles it, the redirect is continued.
			continueMsg.sendToTarget();
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			JuAdLog.v(TAG, "shouldOverrideUrlLoading, url = " + url);
			// Only the first overridden URL becomes indexUrl, after getRealUrl strips any prefix.
			if(isIndex){
				indexUrl = getRealUrl(url);
				isIndex = false;
			}
			AdActionInfo adActionInfo = AdActionInfoMap.getAdInfoHashMap().get(JuAdView.reportUrl);
			if(adActionInfo != null) {
				//如果存在该单
				String actionUrl = adActionInfo.getActionUrl();
				Log.i(TAG, "shouldOverrideUrlLoading url = " + url + ", actionUrl = " + actionUrl);
				if(actionUrl != null && !"".equals(actionUrl)) {
					// A prefix match against the ad's action URL notifies the shared download
					// listener that the action was taken.
					if(url.startsWith(actionUrl)) {//url为外链路径
						JuAdView.iAdDownloadListener.onAction();
					}
				}
			}
			// Above ECLAIR_MR1 the link loads in this view with the current page as Referer.
			// Otherwise it goes to an external ACTION_VIEW activity and this one closes.
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
				Map<String, String> extraHeaders = new HashMap<String, String>();
				extraHeaders.put("Referer", view.getUrl());
				appView.loadUrl(url, extraHeaders);
			} else {
				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				BrowserActivity.this.startActivity(i);
				finish();
			}
			
			// Returning true stops the WebView from loading the URL itself, since it was already
			// handled above.
			return true;
		}
	}

	private DownloadManager downloadManager;
	/**
	 * 标记广告已有下载任务，并开始下载
	 */
	private void startDownload(String url, long contentLength) {
		// The updated info is put back into the shared map under the same reportUrl key.
		AdActionInfo adActionInfo = AdActionInfoMap.getAdInfoHashMap().get(JuAdView.reportUrl);
		if(adActionInfo != null) {
			adActionInfo.setHasDownloadTask(true);
			AdActionInfoMap.getAdInfoHashMap().put(JuAdView.reportUrl, adActionInfo);
		}
		downloadManager = new DownloadManager(this, url, contentLength);
		downloadManager.setIAdDownloadListener(JuAdView.iAdDownloadListener);
		downloadManager.start();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if(downloadManager != null){
			downloadManager.destroy();
		}
		// Reset so the next page start is treated as the first.
		isFirst =true;
	}
	
	private String getRealUrl(String url){
		String realUrl = url;
		if(url != null && !"".equals(url)){
			int index = url.lastIndexOf(HTTP);
			if(index > 0){
				realUrl = url.substring(index);
			}
		}
		return realUrl;
	}
}
