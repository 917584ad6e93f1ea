/*
 * An Android banner layout that fetches ad content in the background, shows it in a web view under
 * a framed banner with a close button, and replaces it with a new ad after a clamped interval.
 * Control runs from requestAd or the window becoming visible, through startInitRunnable, which
 * schedules InitRunnable on a one-thread scheduler. InitRunnable calls rotateAd, which posts
 * HandleAdRunnable to the handler, and that starts DownloadAdTask. DownloadAdTask's onPostExecute
 * shows the ad and schedules RotateAdRunnable to repeat the cycle. The hasWindow and isScheduled
 * flags gate each step, so the cycle stops when the window hides or the close button is pressed,
 * and restarts on visibility or download callbacks. The static reportUrl, listener and context
 * reference are shared with other classes, and the last view to run initAd overwrites them.
 */
package com.huawei.juad.android;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.drawable.NinePatchDrawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.huawei.juad.android.adInterface.IAdDownloadListener;
import com.huawei.juad.android.anim.AnimationType;
import com.huawei.juad.android.data.AdActionInfo;
import com.huawei.juad.android.data.AdActionInfoMap;
import com.huawei.juad.android.manager.DownloadManager;
import com.huawei.juad.android.manager.JuAdManager;
import com.huawei.juad.android.util.JuAdFileHelper;
import com.huawei.juad.android.util.JuAdLog;
import com.huawei.juad.android.util.JuAdUtil;

import java.lang.ref.WeakReference;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public final class JuAdView extends RelativeLayout implements IAdDownloadListener, View.OnClickListener
{
    private static final String TAG = "JuAdView";
    
    /**
     * Last index drawn by setRandomAnimation, from 1 to 5, used as a key into animationMap.
     */
    private int randomId = 1;
    /**
     * Weak reference to this view itself; it is handed to the web view and checked in pushSubView
     * before the view's children are rebuilt.
     */
    private WeakReference<RelativeLayout> superViewReference;
    private JuAdWebView webview;
    /**
     * Seconds between ad rotations; the interval constructors clamp it to 30..300 through
     * getRefreshInterval.
     */
    private long refreshInterval = 30;
    private IJuAdListener adListener;
    /**
     * Filled with keys 1 to 5 by initAnimation, matching the range that setRandomAnimation draws
     * from.
     */
    private Map<Integer, AnimationType> animationMap = new HashMap<Integer, AnimationType>();
    private String key = "";
    private Context context;
    private AnimationType animationType = AnimationType.RANDOM;
    private int bannerWidth;
    private int bannerHeight;
    private ImageButton imageBtn;
    /**
     * Created lazily in onPostExecute the first time an ad is shown, then reused for each later
     * ad.
     */
    private RelativeLayout banner = null;
    private boolean showAdFrame = true;
    /**
     * Set again for every ad from that ad's response string in onPostExecute.
     */
    private boolean showCloseBtn = true;
    private Animation animFirstHalf;
    private Animation animSecHalf;
    private JuAdManager juAdManager;
    
    /**
     * One-thread scheduler that is replaced each time an init or rotation is scheduled, so
     * shutting it down cancels whatever run is pending.
     */
    private ScheduledExecutorService scheduler = null;
    /**
     * Drives the hourly location refresh started in initAd, and is cancelled when the view is
     * detached.
     */
    private Timer timer;
    
    /**
     * True while the window is visible and the ad has not been closed; rotateAd, InitRunnable and
     * onPostExecute each check it before going on.
     */
    private boolean hasWindow;
    /**
     * Whether a rotation cycle is treated as pending; onWindowVisibilityChanged restarts the cycle
     * only when this is false, so a running cycle is not started twice.
     */
    private boolean isScheduled = true;
    
    /**
     * Bound to the thread that builds the view, so posted HandleAdRunnables start the AsyncTask
     * there rather than on the scheduler thread.
     */
    private final Handler handler = new Handler();
    
    private static final int UPDATE_LOCATION_INTERVAL = 3600000;
    /**
     * Markers searched for in the ad response string; getUrlParam reads each value up to the next
     * semicolon.
     */
    private static final String AD_CAN_BE_CLOSED = "HIAD.ad_can_be_closed=";
    private static final String NAME_SPACE = "http://www.juads.com/apk/res/";
    private static final String ACTION_URL = "HIAD.action_url=";
    private static final String ACTION_REPORT_URL = "HIAD.action_report_url=";
    private static final String APP_PACKAGE_NAME = "HIAD.app_package_name=";
    private static final String SEMICOLON = ";";
    private static final String HIAD2EXT = "hiad2ext";
    
    private static final String INSTALL = "install";
    private static final String RUN = "run";
    private static final String ACTION = "action";
    private static final String CLOSE = "closeBanner";
    
    /**
     * Token inside reportUrl that submitAction replaces with the name of the action being
     * reported.
     */
    private static final String ACTION_TYPE_PLACEHOLDER = "@actionType";
    
    /**
     * Report URL of the most recent ad shown; it keys AdActionInfoMap and is shared by every
     * instance.
     */
    public static String reportUrl = "";
    public static IAdDownloadListener iAdDownloadListener;
    public static WeakReference<Context> activityReference;
    
    /**
     * Keeps the defaults of a 30 s interval and RANDOM animation.
     */
    public JuAdView(Context context, String key)
    {
        super(context);
        initAd(context, key);
        JuAdLog.v(TAG, "key1 = " + key);
    }
    
    /**
     * The interval is clamped before initAd runs, so passing 10 gives 30 and passing 600 gives
     * 300.
     */
    public JuAdView(Context context, String key, long intervalTime)
    {
        super(context);
        refreshInterval = getRefreshInterval(intervalTime);
        initAd(context, key);
        JuAdLog.v(TAG, "key2 = " + key);
    }
    
    /**
     * Reads its settings from XML attributes in a namespace built from the app's package name,
     * with defaults of frame shown, a 30 s interval and animation 6, which is RANDOM. When attrs
     * is null it only logs an error, and initAd does not run.
     */
    public JuAdView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        if (null != attrs)
        {
            String juadNamespace = NAME_SPACE + context.getPackageName();
            showAdFrame = attrs.getAttributeBooleanValue(juadNamespace, "showAdFrame", true);
            int value = attrs.getAttributeIntValue(juadNamespace, "adInterval", 30);
            refreshInterval = getRefreshInterval(value);
            value = attrs.getAttributeIntValue(juadNamespace, "adAnimationType", 6);
            animationType = getAnimationType(value);
            String key = attrs.getAttributeValue(juadNamespace, "appKey");
            initAd(context, key);
            
            JuAdLog.v(TAG, "key3 = " + key);
        }
        else
        {
            JuAdLog.e(TAG, "xml attrs error");
        }
    }
    
    /**
     * Stores the width through JuAdUtil and reads it back, so bannerWidth matches what JuAdUtil
     * holds; any exception is printed and bannerWidth keeps its old value.
     */
    private void setAdViewWidth(int defaultAdViewWidth)
    {
        try
        {
            JuAdUtil.setAdViewWidth(context, defaultAdViewWidth);
            bannerWidth = JuAdUtil.getAdViewWidth();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    
    /**
     * Same pattern as setAdViewWidth, applied to the height.
     */
    private void setAdViewHeight(int defaultAdViewHeight)
    {
        try
        {
            JuAdUtil.setAdViewHeight(context, defaultAdViewHeight);
            bannerHeight = JuAdUtil.getAdViewHeight();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    
    public void setShowAdFrame(boolean showAdFrame)
    {
        this.showAdFrame = showAdFrame;
    }
    
    public void setAnimationMode(AnimationType animationType)
    {
        this.animationType = animationType;
    }
    
    public void setJuAdListener(IJuAdListener adlistener)
    {
        this.adListener = adlistener;
    }
    
    /**
     * Hides the view until an ad arrives, then schedules InitRunnable after 1 s. If the current
     * ad's entry reports a download in progress, nothing is scheduled here, and onDownloadSuccess
     * or onDownloadFailed restart the cycle instead.
     */
    public void requestAd()
    {
        this.setVisibility(View.INVISIBLE);
        boolean isDownloading = false;
        if (null != AdActionInfoMap.getAdInfoHashMap().get(reportUrl))
        {
            isDownloading = AdActionInfoMap.getAdInfoHashMap().get(reportUrl).getHasDownloadTask();
        }
        if (!isDownloading)
        {
            startInitRunnable(1);
        }
    }
    
    /**
     * Publishes this view as the static download listener and context holder, sizes the banner
     * from JuAdUtil, prepares the close button, and starts the location timer.
     */
    private void initAd(Context context, String key)
    {
        iAdDownloadListener = this;
        this.context = context;
        JuAdUtil.initAdViewSize(context);
        bannerWidth = JuAdUtil.getAdViewWidth();
        bannerHeight = JuAdUtil.getAdViewHeight();
        initAnimation();
        activityReference = new WeakReference<Context>(context);
        superViewReference = new WeakReference<RelativeLayout>(this);
        this.key = key;
        hasWindow = true;
        isScheduled = true;
        this.setHorizontalScrollBarEnabled(false);
        this.setVerticalScrollBarEnabled(false);
        
        imageBtn = new ImageButton(context);
        NinePatchDrawable closeBtnDrawable = JuAdFileHelper.getImageFromAssetFile(context, "ad/juad_close.9.png");
        imageBtn.setBackgroundDrawable(closeBtnDrawable);
        imageBtn.setAdjustViewBounds(true);
        imageBtn.setOnClickListener(this);
        // The manager is created, and its permission check run, before the timer below, because
        // the timer's first task calls the manager with no delay.
        juAdManager = new JuAdManager(new WeakReference<Context>(context), key);
        juAdManager.checkPermission(context);
        
        timer = new Timer();
        TimerTask task = new TimerTask()
        {
            @Override
            public void run()
            {
                juAdManager.getLocationData();
            }
        };
        
        // The location is refreshed right away and then every hour (3,600,000 ms), until the view
        // leaves its window.
        timer.schedule(task, 0, UPDATE_LOCATION_INTERVAL);
    }
    
    /**
     * Clamps to the range 30..300 seconds: 10 becomes 30, 120 stays 120, and 500 becomes 300.
     */
    private long getRefreshInterval(long intervalTime)
    {
        long interval = intervalTime;
        if (intervalTime < 30)
        {
            interval = 30;
        }
        else if (intervalTime > 300)
        {
            interval = 300;
        }
        return interval;
    }
    
    /**
     * Maps the XML integer to a type; values outside 0..6, such as 9 or -1, fall back to RANDOM,
     * the same result as 6.
     */
    private AnimationType getAnimationType(int value)
    {
        AnimationType animationMode = AnimationType.RANDOM;
        if (value >= 0 && value <= 6)
        {
            if (value == 0)
            {
                animationMode = AnimationType.ANIMATION_OFF;
            }
            else if (value == 1)
            {
                animationMode = AnimationType.ROTATE_HORIZONTAL_AXIS;
            }
            else if (value == 2)
            {
                animationMode = AnimationType.ANIMATION_ALPHA;
            }
            else if (value == 3)
            {
                animationMode = AnimationType.ROTATE_VERTICAL_AXIS;
            }
            else if (value == 4)
            {
                animationMode = AnimationType.TRANSLATE_LEFT;
            }
            else if (value == 5)
            {
                animationMode = AnimationType.TRANSLATE_RIGHT;
            }
            else if (value == 6)
            {
                animationMode = AnimationType.RANDOM;
            }
        }
        return animationMode;
    }
    
    /**
     * The close button handler clears both flags and hides the view, cancels any pending run, and
     * records and reports the close. If the window later becomes visible, hasWindow is set again
     * and, because isScheduled is false, the cycle restarts.
     */
    @Override
    public void onClick(View v)
    {
        hasWindow = false;
        isScheduled = false;
        this.setVisibility(View.INVISIBLE);
        if (null != scheduler && !scheduler.isShutdown())
        {
            scheduler.shutdownNow();
        }
        setAdActionMap(CLOSE, true);
        submitAction(CLOSE);
        if (null != adListener)
        {
            adListener.onAdClosed();
        }
    }
    
    /**
     * Runs on the scheduler thread. With no window it clears isScheduled, so the next visibility
     * change restarts the cycle; otherwise it hands the download start to the handler.
     */
    private void rotateAd()
    {
        if (!hasWindow)
        {
            isScheduled = false;
            return;
        }
        
        handler.post(new HandleAdRunnable(this));
        JuAdLog.v(TAG, "Rotating ad!");
    }
    
    private void handleAd()
    {
        // The empty-string argument is not read by doInBackground.
        new DownloadAdTask().execute("");
    }
    
    /**
     * Looks at the single character right after the marker, and only "N" hides the button:
     * "...=N;..." gives false, "...=Y;..." gives true, and a missing marker also gives true.
     */
    private boolean getAdCloseBtShowOrNot(String adBannerUrl)
    {
        boolean openbtn = true;
        int adBtnCanCloseIndex = adBannerUrl.indexOf(AD_CAN_BE_CLOSED);
        if (adBtnCanCloseIndex >= 0)
        {
            int keyLen = AD_CAN_BE_CLOSED.length();
            String closeBtn = adBannerUrl.substring(adBtnCanCloseIndex + keyLen, adBtnCanCloseIndex + keyLen + 1);
            if ("N".equals(closeBtn))
            {
                openbtn = false;
            }
        }
        return openbtn;
    }
    
    /**
     * True when the ad string contains the marker anywhere; a null or empty string gives false.
     */
    private boolean getOpenAdPageByOutBrowser(String adBannerUrl)
    {
        boolean result = false;
        if (adBannerUrl != null && !"".equals(adBannerUrl))
        {
            result = adBannerUrl.contains(HIAD2EXT);
        }
        
        return result;
    }
    
    /**
     * Cancels any pending run, then schedules RotateAdRunnable on a fresh scheduler after the
     * given number of seconds; onPostExecute passes 0 to fetch another ad at once.
     */
    private void rotateAdThreadDelay(long refreshInterval)
    {
        JuAdLog.v(TAG, "rotateThreadedDelayed delayTime = " + refreshInterval);
        if ((null != scheduler) && (!scheduler.isShutdown()))
        {
            scheduler.shutdownNow();
        }
        scheduler = Executors.newScheduledThreadPool(1);
        scheduler.schedule(new RotateAdRunnable(this), refreshInterval, TimeUnit.SECONDS);
    }
    
    /**
     * Returns without changes if the weak self reference has been cleared. Otherwise it removes
     * every child, banner included, creates the web view once and reuses it afterwards, and
     * re-adds it centred at banner size.
     */
    private void pushSubView()
    {
        RelativeLayout superView = superViewReference.get();
        if (null == superView)
        {
            return;
        }
        removeAllViews();
        if (null == webview)
        {
            webview = new JuAdWebView(getContext(), this.key, this.superViewReference);
        }
        webview.setInitialScale(100);
        LayoutParams layoutParams = new LayoutParams(bannerWidth, bannerHeight);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        addView(webview, layoutParams);
        JuAdLog.v(TAG, "pushSubView");
    }
    
    /**
     * Expects banner to exist already; banner is created in onPostExecute. It sets or clears the
     * frame background according to showAdFrame.
     */
    void addAdFrame()
    {
        NinePatchDrawable frameDrawable = JuAdFileHelper.getImageFromAssetFile(getContext(), "ad/juad_frame.9.png");
        if (showAdFrame)
        {
            banner.setBackgroundDrawable(frameDrawable);
        }
        else
        {
            banner.setBackgroundDrawable(null);
        }
    }
    
    /**
     * The button is a square one fifteenth of the ad width, so a 480 px ad gives 32 px, pinned
     * right and vertically centred. Removing banner's children first keeps the button from being
     * added twice when this runs for each new ad.
     */
    void addAdCloseButton()
    {
        if (null != banner && null != imageBtn)
        {
            int closeButtonWidth = JuAdUtil.getAdViewWidth() / 15;
            LayoutParams closeButton = new LayoutParams(closeButtonWidth, closeButtonWidth);
            closeButton.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            closeButton.addRule(RelativeLayout.CENTER_VERTICAL);
            
            banner.setPadding(0, 0, 10, 0);
            if (banner.getChildCount() != 0)
            {
                banner.removeAllViews();
            }
            banner.addView(imageBtn, closeButton);
            if (showCloseBtn)
            {
                imageBtn.setVisibility(View.VISIBLE);
            }
            else
            {
                imageBtn.setVisibility(View.INVISIBLE);
            }
        }
        
    }
    
    IJuAdListener getIJuAdListener()
    {
        return adListener;
    }
    
    /**
     * nextInt(5) + 1 yields 1 to 5, the keys initAnimation puts, and the chosen animation swaps
     * the web view.
     */
    private void setRandomAnimation()
    {
        Random random = new Random();
        randomId = random.nextInt(5) + 1;
        if (animationMap.containsKey(randomId))
        {
            AnimationController control = new AnimationController(this, animationListener);
            AnimationType type = animationMap.get(randomId);
            control.animateAndSwapWebView(type);
        }
    }
    
    private void initAnimation()
    {
        animationMap.put(1, AnimationType.ROTATE_HORIZONTAL_AXIS);
        animationMap.put(2, AnimationType.ANIMATION_ALPHA);
        animationMap.put(3, AnimationType.ROTATE_VERTICAL_AXIS);
        animationMap.put(4, AnimationType.TRANSLATE_LEFT);
        animationMap.put(5, AnimationType.TRANSLATE_RIGHT);
    }
    
    /**
     * When the window becomes visible, the cycle restarts only if no download is running and no
     * cycle is pending. Any app-listener receiver kept by DownloadManager is also unregistered:
     * failures are logged, and the static fields are cleared either way. When the window is
     * hidden, both flags are cleared and the scheduler is stopped, which cancels a pending
     * rotation.
     */
    @Override
    protected void onWindowVisibilityChanged(int visibility)
    {
        JuAdLog.v(TAG, "onWindowVisibilityChanged, visibility = " + visibility);
        if (visibility == View.VISIBLE)
        {
            hasWindow = true;
            boolean isDownloading = false;
            if (null != AdActionInfoMap.getAdInfoHashMap().get(reportUrl))
            {
                isDownloading = AdActionInfoMap.getAdInfoHashMap().get(reportUrl).getHasDownloadTask();
            }
            JuAdLog.v(TAG, "onWindowVisibilityChanged, hasDownloadTask = " + isDownloading + ", isScheduled = " + isScheduled);
            if (!isDownloading && !isScheduled)
            {
                startAdThread();
            }
            JuAdLog.v(TAG, "onWindowVisibilityChanged, DownloadManager.appListenerBroadcast = " + DownloadManager.appListenerBroadcast + ", DownloadManager.hasAppListener = "
                    + DownloadManager.hasAppListener);
            if ((DownloadManager.appListenerBroadcast != null) && DownloadManager.hasAppListener)
            {
                JuAdLog.v(TAG, "onWindowVisibilityChanged, unregisterReceiver");
                try
                {
                    context.unregisterReceiver(DownloadManager.appListenerBroadcast);
                }
                catch (Exception ex)
                {
                    JuAdLog.v(TAG, "onWindowVisibilityChanged, unregisterReceiver " + ex.toString());
                }
                DownloadManager.hasAppListener = false;
                DownloadManager.appListenerBroadcast = null;
            }
        }
        else
        {
            hasWindow = false;
            isScheduled = false;
            if (null != scheduler)
            {
                scheduler.shutdownNow();
            }
        }
    }
    
    /**
     * Stops only the hourly location task; the rotation scheduler is stopped in
     * onWindowVisibilityChanged.
     */
    @Override
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
        timer.cancel();
    }
    
    Animation getAnimFirstHalf()
    {
        return animFirstHalf;
    }
    
    void setAnimFirstHalf(Animation anim)
    {
        animFirstHalf = anim;
    }
    
    void setAnimSecHalf(Animation anim)
    {
        animSecHalf = anim;
    }
    
    /**
     * Chains a two-part animation: when the stored first half ends, the stored second half starts.
     * This relies on animFirstHalf holding the same Animation object that finished.
     */
    private Animation.AnimationListener animationListener = new Animation.AnimationListener()
    {
        public void onAnimationEnd(Animation anim)
        {
            if (anim.equals(animFirstHalf))
            {
                startAnimation(animSecHalf);
            }
        }
        
        public void onAnimationRepeat(Animation animation)
        {
        }
        
        public void onAnimationStart(Animation animation)
        {
        }
    };
    
    /**
     * Explicit types are passed straight to the controller, and RANDOM picks one of the five.
     * ANIMATION_OFF reaches the default branch, so the ad is shown without an animation.
     */
    private void startAnimation()
    {
        AnimationController control = new AnimationController(this, animationListener);
        switch (animationType)
        {
            case ROTATE_HORIZONTAL_AXIS:
                control.animateAndSwapWebView(AnimationType.ROTATE_HORIZONTAL_AXIS);
                break;
            case ANIMATION_ALPHA:
                control.animateAndSwapWebView(AnimationType.ANIMATION_ALPHA);
                break;
            case ROTATE_VERTICAL_AXIS:
                control.animateAndSwapWebView(AnimationType.ROTATE_VERTICAL_AXIS);
                break;
            case TRANSLATE_LEFT:
                control.animateAndSwapWebView(AnimationType.TRANSLATE_LEFT);
                break;
            case TRANSLATE_RIGHT:
                control.animateAndSwapWebView(AnimationType.TRANSLATE_RIGHT);
                break;
            case RANDOM:
                setRandomAnimation();
                break;
            default:
                break;
        }
    }
    
    /**
     * Takes the action URL, URL-decoded, and the report URL from the ad string. reportUrl changes
     * with every ad, but a map entry is created only when none exists, so an existing entry keeps
     * its download state.
     */
    private void setAdActionInfo(String adBannerUrl)
    {
        String actionUrl = getUrlParam(adBannerUrl, ACTION_URL);
        reportUrl = getUrlParam(adBannerUrl, ACTION_REPORT_URL);
        AdActionInfo adActionInfo = new AdActionInfo();
        adActionInfo.setActionUrl(URLDecoder.decode(actionUrl));
        adActionInfo.setReportUrl(reportUrl);
        if (null == AdActionInfoMap.getAdInfoHashMap().get(reportUrl))
        {
            AdActionInfoMap.getAdInfoHashMap().put(reportUrl, adActionInfo);
        }
    }
    
    // Returns the text after paraString up to the next semicolon, or "" if either is missing.
    private String getUrlParam(String url, String paraString)
    {
        int startIndex = url.indexOf(paraString);
        String result = "";
        if (startIndex >= 0)
        {
            int keyLen = paraString.length();
            String afterKey = url.substring(startIndex + keyLen);
            int stopIndex = afterKey.indexOf(SEMICOLON);
            if (stopIndex >= 0)
            {
                result = afterKey.substring(0, stopIndex);
            }
        }
        return result;
    }
    
    /**
     * Once the download for an ad finishes, the paused cycle resumes if the window is still
     * visible.
     */
    @Override
    public void onDownloadSuccess()
    {
        if (hasWindow)
        {
            startAdThread();
        }
    }
    
    @Override
    public void onDownloadFailed()
    {
        if (hasWindow)
        {
            startAdThread();
        }
    }
    
    @Override
    public void onInstall()
    {
        // Reports against the current ad's reportUrl, so it reaches the ad most recently shown.
        submitAction(INSTALL);
    }
    
    @Override
    public void onRun()
    {
        submitAction(RUN);
    }
    
    @Override
    public void onAction()
    {
        // The entry is flagged before the report is sent.
        setAdActionMap(ACTION, true);
        submitAction(ACTION);
    }
    
    /**
     * Fetches ad content off the UI thread using the cached location, and onPostExecute shows the
     * result back on the UI thread.
     */
    private class DownloadAdTask extends AsyncTask<String, Object, Object>
    {
        @Override
        protected Object doInBackground(String... params)
        {
            juAdManager.getCachedLocationData();
            String adResponseUrl = juAdManager.requestAdContent(JuAdUtil.AD_SERVER_URL, context);
            Log.i(TAG, "JuAdUtil.AD_SERVER_URL = " + JuAdUtil.AD_SERVER_URL);
            Log.i(TAG, "adResponseUrl = " + adResponseUrl);
            return adResponseUrl;
        }
        
        @Override
        protected void onPostExecute(Object params)
        {
            String adDataUrl = (String)params;
            // An empty or null response clears the view and notifies the listener; no rotation is
            // scheduled from here.
            if (null == adDataUrl || adDataUrl.equals(""))
            {
                removeAllViews();
                if (null != adListener)
                {
                    adListener.onReceiveFailed();
                }
                return;
            }
            // When the window has gone, the ad is dropped without being shown and no next rotation
            // is scheduled.
            if (!hasWindow)
            {
                return;
            }
            String appPackageName = getUrlParam(adDataUrl, APP_PACKAGE_NAME);
            Map<String, ActivityManager.RunningAppProcessInfo> processMap = juAdManager.getRunningProcess();
            Log.i(TAG, "appPackageName = " + appPackageName + ", processMap = " + processMap.toString());
            // If the app named in the ad is already among the running processes, that ad is
            // skipped and another is requested at once.
            if (null != processMap && processMap.containsKey(appPackageName))
            {
                Log.i(TAG, "curr app exist!");
                rotateAdThreadDelay(0);
                return;
            }
            showCloseBtn = getAdCloseBtShowOrNot(adDataUrl);
            JuAdUtil.openByOutSide = getOpenAdPageByOutBrowser(adDataUrl);
            Log.i(TAG, "JuAdUtil.openByOutSide = " + JuAdUtil.openByOutSide);
            setAdActionInfo(adDataUrl);
            pushSubView();
            // pushSubView has already removed all children; banner is added after the web view so
            // it is drawn on top of it, at the same size and centring.
            removeView(banner);
            if (null == banner)
            {
                banner = new RelativeLayout(getContext());
            }
            
            LayoutParams bannerParams = new LayoutParams(bannerWidth, bannerHeight);
            bannerParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            addView(banner, bannerParams);
            setVisibility(View.VISIBLE);
            webview.showAdBanner(adDataUrl);
            // The animation runs first, then the next rotation is scheduled after refreshInterval
            // seconds, which keeps the cycle going.
            startAnimation();
            rotateAdThreadDelay(refreshInterval);
        }
    }
    
    /**
     * Holds the view weakly so a queued runnable does not keep a discarded view alive; if the view
     * has been collected, nothing happens.
     */
    private class HandleAdRunnable implements Runnable
    {
        private WeakReference<JuAdView> juAdViewReference;
        
        public HandleAdRunnable(JuAdView juAdViewLayout)
        {
            juAdViewReference = new WeakReference<JuAdView>(juAdViewLayout);
        }
        
        public void run()
        {
            JuAdView juAdViewLayout = juAdViewReference.get();
            if (juAdViewLayout != null)
            {
                juAdViewLayout.handleAd();
            }
        }
    }
    
    /**
     * Runs on the scheduler thread. It gives up if the shared context has been collected and
     * rebuilds the manager if it is missing. It then rotates when a window is present, or clears
     * isScheduled so a later visibility change restarts the cycle.
     */
    private class InitRunnable implements Runnable
    {
        private WeakReference<JuAdView> juAdViewReference;
        private String keyAd;
        
        public InitRunnable(JuAdView juAdViewLayout, String key)
        {
            juAdViewReference = new WeakReference<JuAdView>(juAdViewLayout);
            keyAd = key;
        }
        
        public void run()
        {
            JuAdView juAdViewLayout = juAdViewReference.get();
            if (null != juAdViewLayout)
            {
                Context activity = activityReference.get();
                if (activity == null)
                {
                    return;
                }
                if (null == juAdViewLayout.juAdManager)
                {
                    juAdViewLayout.juAdManager = new JuAdManager(new WeakReference<Context>(activity), keyAd);
                }
                if (juAdViewLayout.hasWindow)
                {
                    juAdViewLayout.rotateAd();
                }
                else
                {
                    juAdViewLayout.isScheduled = false;
                }
            }
        }
    }
    
    /**
     * Scheduled by rotateAdThreadDelay; it re-enters rotateAd, which checks hasWindow again before
     * fetching.
     */
    private class RotateAdRunnable implements Runnable
    {
        private WeakReference<JuAdView> juAdViewReference;
        
        public RotateAdRunnable(JuAdView juAdView)
        {
            juAdViewReference = new WeakReference<JuAdView>(juAdView);
        }
        
        public void run()
        {
            JuAdView juAdViewLayout = juAdViewReference.get();
            if (juAdViewLayout != null)
            {
                juAdViewLayout.rotateAd();
            }
        }
    }
    
    /**
     * With no web view yet, or no live scheduler, it runs the full init path at once; otherwise it
     * rotates after 1 s.
     */
    private void startAdThread()
    {
        isScheduled = true;
        if ((null == webview) || (null == scheduler) || (scheduler.isShutdown()))
        {
            startInitRunnable(0);
        }
        else
        {
            rotateAdThreadDelay(1);
        }
    }
    
    /**
     * Replaces any pending run with InitRunnable after delayTime seconds: requestAd passes 1 and
     * startAdThread passes 0.
     */
    private void startInitRunnable(int delayTime)
    {
        if ((null != scheduler) && (!scheduler.isShutdown()))
        {
            scheduler.shutdownNow();
        }
        scheduler = Executors.newScheduledThreadPool(1);
        scheduler.schedule(new InitRunnable(this, key), delayTime, TimeUnit.SECONDS);
    }
    
    private void submitAction(String actionType)
    {
        if (null != juAdManager)
        {
            juAdManager.submitAdAction(reportUrl.replace(ACTION_TYPE_PLACEHOLDER, actionType));
        }
        JuAdLog.v(TAG, "submitAction op = " + actionType);
    }
    
    /**
     * Updates the current ad's entry, where only ACTION and CLOSE set a flag, then writes the
     * entry back under reportUrl.
     */
    private void setAdActionMap(String actionType, boolean isAction)
    {
        AdActionInfo adActionInfo = AdActionInfoMap.getAdInfoHashMap().get(reportUrl);
        if (null != adActionInfo)
        {
            if (actionType.equals(ACTION))
            {
                adActionInfo.setIsAction(isAction);
            }
            if (actionType.equals(CLOSE))
            {
                adActionInfo.setIsClose(isAction);
            }
        }
        AdActionInfoMap.getAdInfoHashMap().put(reportUrl, adActionInfo);
    }
}
