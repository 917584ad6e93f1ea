/*
 * Stand-in for the mediation host that loads JuDianAdapter (an ad service, not rebuilt): only what the adapter uses.
 */
package com.adsmogo.model.obj;

/**
 * One ad network's share of the slot, with the app key for that network.
 */
public class Ration {

    public String key;

    public Ration(String key) {
        this.key = key;
    }
}
