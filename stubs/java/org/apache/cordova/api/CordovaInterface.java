/*
 * Stand-in for Cordova 2.x (not served in this API; the registry has only 10.x and 14.x): the part of
 * org.apache.cordova.api.CordovaInterface that this project uses.
 */
package org.apache.cordova.api;

import android.app.Activity;

/**
 * What the web view and its clients need from the Activity that hosts them.
 */
public interface CordovaInterface {

    Activity getActivity();
}
