/*
 * Stand-in for Cordova 2.x (not served in this API; the registry has only 10.x and 14.x): the members of
 * org.apache.cordova.DroidGap that BrowserActivity calls.
 */
package org.apache.cordova;

import android.app.Activity;
import android.app.Dialog;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import org.apache.cordova.api.CordovaInterface;

/**
 * An Activity whose content is a CordovaWebView. Its properties are kept in the intent's extras,
 * where the web view reads them.
 */
public class DroidGap extends Activity implements CordovaInterface {

    protected CordovaWebView appView;

    /**
     * Makes appView and shows it as the content, so that addContentView lays other views over it.
     */
    public void init() {
        if (!getIntent().getBooleanExtra("showTitle", false)) {
            getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }
        appView = new CordovaWebView(this);
        setContentView(appView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void setIntegerProperty(String name, int value) {
        getIntent().putExtra(name, value);
    }

    public void setBooleanProperty(String name, boolean value) {
        getIntent().putExtra(name, value);
    }

    /**
     * Shows the drawable of the "splashscreen" property for time ms; without one, nothing is shown.
     */
    public void showSplashScreen(int time) {
        int splash = getIntent().getIntExtra("splashscreen", 0);
        if (splash == 0) {
            return;
        }
        final Dialog dialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
        View view = new View(this);
        view.setBackgroundResource(splash);
        dialog.setContentView(view);
        dialog.show();
        new Handler().postDelayed(new Runnable() {
            public void run() {
                dialog.dismiss();
            }
        }, time);
    }

    public Activity getActivity() {
        return this;
    }
}
