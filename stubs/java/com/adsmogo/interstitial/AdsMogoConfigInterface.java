/*
 * Stand-in for the mediation host that loads JuDianAdapter (an ad service, not rebuilt): only what the adapter uses.
 */
package com.adsmogo.interstitial;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.adsmogo.controller.adsmogoconfigsource.AdsMogoConfigCenter;

import java.lang.ref.WeakReference;

/**
 * What the host hands an adapter: its Activity, its configuration and its ad container.
 */
public interface AdsMogoConfigInterface {

    WeakReference<Activity> getActivityReference();

    AdsMogoConfigCenter getAdsMogoConfigCenter();

    boolean getIsOtherSizes();

    void addMogoView(View view, ViewGroup.LayoutParams params);
}
