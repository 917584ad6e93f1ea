/*
 * Stand-in for the mediation host that loads JuDianAdapter (an ad service, not rebuilt): only what the adapter uses.
 */
package com.adsmogo.controller.adsmogoconfigsource;

/**
 * The host's configuration of the ad slot.
 */
public class AdsMogoConfigCenter {

    private final int adType;

    public AdsMogoConfigCenter(int adType) {
        this.adType = adType;
    }

    public int getAdType() {
        return adType;
    }
}
