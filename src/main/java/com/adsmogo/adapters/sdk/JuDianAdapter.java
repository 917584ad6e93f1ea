/*
 * Wraps a third-party banner ad view as a mediation adapter. handle() gets the host config and
 * activity through weak references, starts the request timer, adds a centred ad view to the host
 * layout and requests an ad. The SDK callbacks and requestTimeOut all go through sendResult.
 * sendResult stops the timer and reports success or failure to the core listener, then clears that
 * listener so only the first result is reported.
 */
package com.adsmogo.adapters.sdk;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.adsmogo.adapters.AdsMogoAdapter;
import com.adsmogo.controller.adsmogoconfigsource.AdsMogoConfigCenter;
import com.adsmogo.interstitial.AdsMogoConfigInterface;
import com.adsmogo.model.obj.Ration;
import com.adsmogo.util.L;
import com.huawei.juad.android.IJuAdListener;
import com.huawei.juad.android.JuAdView;

import java.lang.ref.WeakReference;

/**
 * 聚点横幅广告适配器
 */
public class JuDianAdapter extends AdsMogoAdapter implements IJuAdListener {
	/**
	 * Cached by handle(); sendResult reads activity, so it stays null and nothing is reported if
	 * handle returns before resolving it.
	 */
	private Activity activity;
	private JuAdView adView;
	private AdsMogoConfigInterface adsMogoConfigInterface;
	private AdsMogoConfigCenter configCenter;

	public JuDianAdapter(AdsMogoConfigInterface adsMogoConfigInterface, Ration ration) {
		super(adsMogoConfigInterface, ration);
	}

	/**
	 * Each null check below returns silently: no timer is started and no result is sent.
	 */
	public void handle() {
		adsMogoConfigInterface = (AdsMogoConfigInterface) adsMogoConfigInterfaceReference.get();
		if(adsMogoConfigInterface == null)
			return;
		
		WeakReference<Activity> weakReference = adsMogoConfigInterface.getActivityReference();
		if(weakReference == null)
			return;
		
		activity = weakReference.get();
		if(activity == null) {
			return;
		}
		
		configCenter = adsMogoConfigInterface.getAdsMogoConfigCenter();
		if(configCenter == null)
			return;
		// The timer starts before the type check; sendResult calls shoutdownTimer on every path
		// that reports a result.
		startTimer();
		// 仅支持横幅广告
		if (configCenter.getAdType() == 2) {
			try {
				if (!adsMogoConfigInterface.getIsOtherSizes()) {
					// adView is still null here on a first request, so the failure is reported
					// with no view.
					sendResult(false, adView);
					return;
				}
				adView = new JuAdView(activity,getRation().key, 300L);
				adView.setShowAdFrame(true);
				RelativeLayout.LayoutParams adViewLayoutParams = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				adViewLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
				adsMogoConfigInterface.addMogoView(adView, adViewLayoutParams);
				adView.requestAd();
				adView.setJuAdListener(this);

			} catch (Exception e) {
				// Any failure while building or adding the view is reported as a failed request.
				L.e("AdsMOGO SDK", "juad err>" + e);
				sendResult(false, adView);
			}
		} else {
			L.e("AdsMOGO SDK", "nonsupport type");
			sendResult(false, null);
		}

	}

	@Override
	public Ration click() {
		return getRation();
	}

	@Override
	public void finish() {
		// Only drops the field reference; the view stays wherever addMogoView placed it.
		L.d("AdsMOGO SDK", "JuDian finish");
		if (adView != null) {
			adView = null;
		}
	}

	@Override
	public void onAdClicked() {

	}

	@Override
	public void onAdClosed() {
	}

	@Override
	public void onReceiveAdSuccess() {
		L.d_developer("AdsMOGO SDK", "juad success");
		sendResult(true, adView);
	}

	@Override
	public void onReceiveFailed() {
		L.v("AdsMOGO SDK", "juad Failed");
		sendResult(false, adView);
	}
	
	public void requestTimeOut() {
		L.e("AdsMOGO SDK", "Juad time out");
		sendResult(false, adView);
	}
	
	/**
	 * Example: a timeout calls this first and reports failure, then nulls adsMogoCoreListener; a
	 * later onReceiveAdSuccess still stops the timer but reports nothing.
	 */
	private void sendResult(boolean isSucceed, ViewGroup adView) {
		shoutdownTimer();
		if(this.activity == null)
			return;
		
		if(!activity.isFinishing()) {
			if(adsMogoCoreListener != null) {
				if(!isSucceed) {
					adsMogoCoreListener.requestAdFail(adView);
				}else {
					adsMogoCoreListener.requestAdSuccess(adView, 67);
				}
				adsMogoCoreListener = null;
			}
		}
	}
}
