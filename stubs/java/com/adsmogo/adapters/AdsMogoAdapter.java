/*
 * Stand-in for the mediation host that loads JuDianAdapter (an ad service, not rebuilt): only what the adapter uses.
 */
package com.adsmogo.adapters;

import android.os.Handler;
import android.os.Looper;

import com.adsmogo.interstitial.AdsMogoConfigInterface;
import com.adsmogo.model.obj.Ration;

import java.lang.ref.WeakReference;

/**
 * Base of an ad network's adapter: the host calls handle(), and the adapter reports the result to the
 * core listener; without a result in time the timer calls requestTimeOut().
 */
public abstract class AdsMogoAdapter {

    public static final long TIMEOUT = 30000;

    protected WeakReference<AdsMogoConfigInterface> adsMogoConfigInterfaceReference;
    protected AdsMogoCoreListener adsMogoCoreListener;
    private final Ration ration;
    private final Handler timer = new Handler(Looper.getMainLooper());
    private final Runnable timeout = new Runnable() {
        public void run() {
            requestTimeOut();
        }
    };

    public AdsMogoAdapter(AdsMogoConfigInterface adsMogoConfigInterface, Ration ration) {
        this.adsMogoConfigInterfaceReference = new WeakReference<AdsMogoConfigInterface>(adsMogoConfigInterface);
        this.ration = ration;
    }

    public void setAdsMogoCoreListener(AdsMogoCoreListener listener) {
        this.adsMogoCoreListener = listener;
    }

    public Ration getRation() {
        return ration;
    }

    protected void startTimer() {
        timer.removeCallbacks(timeout);
        timer.postDelayed(timeout, TIMEOUT);
    }

    protected void shoutdownTimer() {
        timer.removeCallbacks(timeout);
    }

    public abstract void handle();

    public abstract Ration click();

    public abstract void finish();

    public abstract void requestTimeOut();
}
