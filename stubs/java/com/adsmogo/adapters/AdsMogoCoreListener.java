/*
 * Stand-in for the mediation host that loads JuDianAdapter (an ad service, not rebuilt): only what the adapter uses.
 */
package com.adsmogo.adapters;

import android.view.ViewGroup;

/**
 * The host's side of an adapter's result.
 */
public interface AdsMogoCoreListener {

    void requestAdSuccess(ViewGroup adView, int adType);

    void requestAdFail(ViewGroup adView);
}
