/*
 * Builds the ad server request URL from device, network and location details, fetches ad content
 * and reports ad actions over HTTP GET, and warns about missing permissions. The location path
 * runs from getLocationData or getCachedLocationData to sendLocation, which checks connectivity
 * and picks a network label, and then to updateAdRequestUrl, which writes the finished URL into
 * the shared static JuAdUtil.AD_SERVER_URL. Most instance methods use the context captured by the
 * constructor, so the manager needs a non-null context reference to do useful work.
 */
package com.huawei.juad.android.manager;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.widget.Toast;

import com.huawei.juad.android.data.PositionInfo;
import com.huawei.juad.android.request.HttpGetRequest;
import com.huawei.juad.android.util.JuAdLog;
import com.huawei.juad.android.util.JuAdUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.nio.charset.UnsupportedCharsetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;

public class JuAdManager {
	
	private static final String TAG = "JuAdManager";
	/**
	 * Taken from the weak reference once at construction; it stays null when the constructor gets
	 * a null reference.
	 */
	private Context context = null;
	private GeoLocationManager geoLocationManager;
	/**
	 * Passed as the first format argument of the request URL in updateAdRequestUrl.
	 */
	private String keyJuAd = null;
	public static String CACHE_URL = "";
	
	/**
	 * The key is stored even when the reference is null, but then both context and
	 * geoLocationManager stay null and both location methods do nothing.
	 */
	public JuAdManager(WeakReference<Context> contextReference, String keyJuAd){
		this.keyJuAd = keyJuAd;
		if(contextReference == null){
			return;
		}
		this.context = contextReference.get();
		geoLocationManager = new GeoLocationManager(context);
	}
	
	/**
	 * Builds the ad URL from the current position, whereas getCachedLocationData uses the cached
	 * one; neither returns anything, because the result lands in JuAdUtil.AD_SERVER_URL.
	 */
	public void getLocationData(){
		if(geoLocationManager != null){

			sendLocation(geoLocationManager.getPositionInfo());
		}
	}
	
	/**
	 * get cache location information
	 */
	public void getCachedLocationData(){
		if(geoLocationManager != null){
			sendLocation(geoLocationManager.getCachedPositionInfo());
		}
	}
	
	
	/**
	 * get running process
	 */
	public Map<String, RunningAppProcessInfo> getRunningProcess(){
		ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> processes = activityManager.getRunningAppProcesses();
		Map<String, RunningAppProcessInfo> processMap = new HashMap<String, RunningAppProcessInfo>();
        for (RunningAppProcessInfo appProcess : processes) {
            // The system process and the phone process are left out of the map.
            if (appProcess.processName.equals("system") || appProcess.processName.equals("com.android.phone"))
			{
				continue;
			}
			processMap.put(appProcess.processName, appProcess);
		}
		return processMap;
	}
	
	
	
	/**
	 * Rebuilds the URL only when the active network is available and connected; any network type
	 * other than mobile or Wi-Fi leaves the previous URL untouched.
	 */
	private void sendLocation(PositionInfo positionInfo){
		JuAdLog.v(TAG, "sendLocation positionInfo countryName=="+positionInfo.countryName+",provinceName=="+positionInfo.provinceName+",cityName=="+positionInfo.cityName+",info=="+positionInfo.info);
		ConnectivityManager conMan = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = conMan.getActiveNetworkInfo();
		
		if(netInfo != null && netInfo.isAvailable() && netInfo.getState() == NetworkInfo.State.CONNECTED){
			if(netInfo.getType() == ConnectivityManager.TYPE_MOBILE){
				// On mobile data the label comes from getNetType and may be empty if the radio
				// type is not listed there.
				updateAdRequestUrl(positionInfo, getNetType());
			}else if(netInfo.getType() == ConnectivityManager.TYPE_WIFI){
				updateAdRequestUrl(positionInfo, "wifi");
			}
		}
	}
	
	/**
	 * Maps the radio type to a 2G or 3G label, and the set of types it knows depends on the
	 * platform level. Levels 8 and above use the full list, 5 to 7 a shorter one, and 4 or below
	 * only UMTS, CDMA, 1xRTT, GPRS and EDGE. Any unmatched type, or a missing TelephonyManager,
	 * gives the empty string.
	 */
	private String getNetType(){
		String type = "";
		TelephonyManager teleManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		if(teleManager != null){
			int netType = teleManager.getNetworkType();
			int sdkInt = Build.VERSION.SDK_INT;
			if(sdkInt > Build.VERSION_CODES.ECLAIR_MR1){
				switch(netType){
				case TelephonyManager.NETWORK_TYPE_UMTS:
				case TelephonyManager.NETWORK_TYPE_CDMA:
				case TelephonyManager.NETWORK_TYPE_HSDPA:
				case TelephonyManager.NETWORK_TYPE_HSUPA:
				case TelephonyManager.NETWORK_TYPE_1xRTT:
				case TelephonyManager.NETWORK_TYPE_HSPA:
				case TelephonyManager.NETWORK_TYPE_EVDO_0:
				case TelephonyManager.NETWORK_TYPE_EVDO_A:
				case TelephonyManager.NETWORK_TYPE_EVDO_B:
				case TelephonyManager.NETWORK_TYPE_EHRPD:
				case TelephonyManager.NETWORK_TYPE_HSPAP:
					type = JuAdUtil.NET_TYPE_3G;
					break;
				case TelephonyManager.NETWORK_TYPE_GPRS:
				case TelephonyManager.NETWORK_TYPE_EDGE:
				case TelephonyManager.NETWORK_TYPE_IDEN:
					type = JuAdUtil.NET_TYPE_2G;
					break;
				}
			}else if(sdkInt > Build.VERSION_CODES.DONUT && sdkInt < Build.VERSION_CODES.FROYO){
				switch(netType){
				case TelephonyManager.NETWORK_TYPE_UMTS:
				case TelephonyManager.NETWORK_TYPE_CDMA:
				case TelephonyManager.NETWORK_TYPE_HSDPA:
				case TelephonyManager.NETWORK_TYPE_HSUPA:
				case TelephonyManager.NETWORK_TYPE_1xRTT:
				case TelephonyManager.NETWORK_TYPE_HSPA:
					type = JuAdUtil.NET_TYPE_3G;
					break;
				case TelephonyManager.NETWORK_TYPE_GPRS:
				case TelephonyManager.NETWORK_TYPE_EDGE:
					type = JuAdUtil.NET_TYPE_2G;
					break;
				}
			}else if(sdkInt <= Build.VERSION_CODES.DONUT ){
				switch(netType){
				case TelephonyManager.NETWORK_TYPE_UMTS:
				case TelephonyManager.NETWORK_TYPE_CDMA:
				case TelephonyManager.NETWORK_TYPE_1xRTT:
					type = JuAdUtil.NET_TYPE_3G;
					break;
				case TelephonyManager.NETWORK_TYPE_GPRS:
				case TelephonyManager.NETWORK_TYPE_EDGE:
					type = JuAdUtil.NET_TYPE_2G;
					break;
				}
			}
			
			JuAdLog.v(TAG, "getNetType, type = " + netType + ", sdkVersion = " + sdkInt);
		}
			
		return type;
	}
	
	/**
	 * Rebuilds the request URL only when positionInfo is non-null; with null it changes nothing
	 * and the previous AD_SERVER_URL stays.
	 */
	private void updateAdRequestUrl(PositionInfo positionInfo, String netType){
		JuAdLog.v(TAG, "updateAdRequestUrl netType = " + netType);
		double longitude = -1;
		double latitude = -1;
		String countryName = "";
		String provinceName = "";
		String cityName = "";
		String info = "";
		String uuid = getMyUUID();
		DisplayMetrics dm = new DisplayMetrics(); 
		WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE); 
		windowManager.getDefaultDisplay().getMetrics(dm);
		// Screen size in pixels, sent later as the Res value in height*width order, for example
		// 800*480.
		int nowWidth = dm.widthPixels;
		int nowHeight = dm.heightPixels;
		if(positionInfo != null){
			latitude = positionInfo.lat;
			longitude = positionInfo.lng;
			countryName = positionInfo.countryName;
			provinceName = positionInfo.provinceName;
			cityName = positionInfo.cityName;
			info = positionInfo.info;
			String model = Build.MODEL;
			String manufacturer = Build.MANUFACTURER;
			String os = "android " + Build.VERSION.RELEASE;
			int adViewWidth = JuAdUtil.getAdViewWidth();
			int adViewHeight = JuAdUtil.getAdViewHeight();
			JuAdLog.v(TAG, "updateAdRequestUrl lat = " + latitude + ", lng = " + longitude + ", TT = " + model + ", manufacturer = " + manufacturer);
			try {
				// The arguments must match the placeholder order of JuAdUtil.requestUrl: key,
				// minimum OS version, ad view height, ad view width, encoded network label, device
				// UUID and SDK version.
				String resultUrl = String.format(JuAdUtil.requestUrl, 
						keyJuAd, JuAdUtil.MIN_OS_VERSION, adViewHeight, adViewWidth, URLEncoder.encode(netType, "UTF-8"), uuid, JuAdUtil.SDK_VERSION);
				// Each geo, model and OS value is URL-encoded as UTF-8, so spaces become '+' and
				// characters such as '&' cannot split the query.
				resultUrl += String.format("&geoCNY=%s&geoPV=%s&TT=%s&geoCTY=%s&geoInfo=%s&OS=%s&Res=%s", URLEncoder.encode(countryName, "UTF-8"), 
						URLEncoder.encode(provinceName, "UTF-8"), URLEncoder.encode(model, "UTF-8"), URLEncoder.encode(cityName, "UTF-8"), URLEncoder.encode(info, "UTF-8"), URLEncoder.encode(os, "UTF-8"), URLEncoder.encode(String.valueOf(nowHeight) + "*" + nowWidth));
				// Any literal spaces left in the joined URL are replaced with %20.
				JuAdUtil.AD_SERVER_URL = resultUrl.replaceAll(" ", "%20");
				JuAdLog.v(TAG, "updateAdRequestUrl JuAdUtil.AD_SERVER_URL===" + JuAdUtil.AD_SERVER_URL);
			} catch (Exception e) {
				e.printStackTrace();
				// Any failure while building the URL clears the shared URL to the empty string.
				JuAdUtil.AD_SERVER_URL = "";
			}
		}
	}
	
	
	
	/**
	 * Derives a stable identifier from the Android ID, device ID and SIM serial number, so the
	 * same device yields the same UUID on every call.
	 */
	private String getMyUUID(){
		final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		final String tmDevice, tmSerial, androidId;
		// Concatenating with the empty string turns a null ID into the text "null", so hashCode
		// below never sees null.
		tmDevice = "" + tm.getDeviceId();
		tmSerial = "" + tm.getSimSerialNumber();
		androidId = "" + android.provider.Settings.Secure.getString(context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);

		// The Android ID hash forms the high 64 bits; the device ID hash is shifted into the upper
		// half of the low 64 bits and ORed with the SIM serial hash.
		UUID deviceUuid = new UUID(androidId.hashCode(), ((long)tmDevice.hashCode() << 32) | tmSerial.hashCode());
		String uuid = deviceUuid.toString();
		JuAdLog.v(TAG, "uuid = " + uuid);
		return uuid;
	}
	
	/**
	 * request ad content through HttpGetRequest
	 * @param url ad request url
	 * @return json data
	 */
	public String requestAdContent(String url, Context context){
		JuAdLog.v(TAG, "requestAdContent url = "+url);
		HttpGetRequest getReq = new HttpGetRequest(context);
		HttpResponse resp = null;
		HttpEntity entity = null;
		InputStream inputStream = null;
		String jsonString = null;
		try{
			resp = getReq.get(url);
			if(resp != null){
				JuAdLog.v(TAG, "resp.toString = " + resp.getStatusLine().toString());
				if (resp.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					entity = resp.getEntity();
					if(entity != null){
						inputStream = entity.getContent();
						// The helper closes the stream once it has finished reading.
						jsonString = convertStreamToString(inputStream);
						JuAdLog.v(TAG, "jsonString = "+jsonString);
					}
				}
			}
		}catch(IllegalStateException re){
			JuAdLog.e(TAG, re.toString());
		}catch(IOException ie){
			JuAdLog.e(TAG, ie.toString());
		}
		return jsonString;
	}
	
	/**
	 * Only logs a 200 response; the body is never read and no result reaches the caller.
	 */
	public void submitAdAction(String url){
		JuAdLog.v(TAG, "submitAdAction url = " + url);
		HttpGetRequest getReq = new HttpGetRequest(context);
		HttpResponse resp = null;
		try{
			resp = getReq.get(url);
			if(resp != null){
				if  (resp.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					JuAdLog.v(TAG, "submit url, success");
				}
			}
		}catch(IllegalStateException e){
			JuAdLog.e(TAG, e.toString());
		}
	}
	
	/**
	 * Reads the stream as UTF-8 line by line with an 8 KB buffer and ends every line with a
	 * newline, including the last one. It returns null on a read or close error, and the stream is
	 * closed on every path.
	 */
	private String convertStreamToString(InputStream is){
		StringBuilder sb = new StringBuilder();
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(is, "utf-8"), 8192);
			String line = null;
			while ((line = reader.readLine()) != null) {
                sb.append(line + "\n");
            }
		} catch (UnsupportedCharsetException ue) {
			// this can't happen under normal circumstances
			JuAdLog.e("JuAdWebView", "Caught UnsupportedCharsetException in convertStreamToString()" + ue.toString());
			return null;
		} catch (IOException e) {
			JuAdLog.e("JuAdWebView", "Caught IOException in convertStreamToString()" + e.toString()); // i/o error
			return null;
		} finally {
			try {
                is.close();
            } catch (IOException e) {
            	JuAdLog.e("JuAdWebView", "Caught IOException in convertStreamToString()" + e.toString()); // i/o error
                return null;
            }
		}
		return sb.toString();
	}
	
	
	
	/**
	 * The permission names checked one by one in checkPermission.
	 */
	private static final String ACCESS_NETWORK_STATE = "android.permission.ACCESS_NETWORK_STATE";
	private static final String INTERNET = "android.permission.INTERNET";
	private static final String ACCESS_WIFI_STATE = "android.permission.ACCESS_WIFI_STATE";
	private static final String READ_PHONE_STATE = "android.permission.READ_PHONE_STATE";
	private static final String WRITE_EXTERNAL_STORAGE = "android.permission.WRITE_EXTERNAL_STORAGE";
	private static final String ACCESS_COARSE_LOCATION = "android.permission.ACCESS_COARSE_LOCATION";
	private static final String ACCESS_FINE_LOCATION = "android.permission.ACCESS_FINE_LOCATION";
	private static final String CAMERA = "android.permission.CAMERA";
	private static final String VIBRATE = "android.permission.VIBRATE";
	private static final String RECORD_AUDIO = "android.permission.RECORD_AUDIO";
	private static final String ACCESS_LOCATION_EXTRA_COMMANDS = "android.permission.ACCESS_LOCATION_EXTRA_COMMANDS";
	private static final String BROADCAST_STICKY = "android.permission.BROADCAST_STICKY";
	
	
    
    /**
     * Shows a long Toast listing each permission in the fixed list that is not granted, for
     * example "Missing Permission:android.permission.CAMERA; android.permission.VIBRATE"; nothing
     * is shown when all are granted.
     */
    public void checkPermission(Context context){
    	String[] permissions = new String[] { 
    			ACCESS_NETWORK_STATE, 
    			INTERNET, 
    			ACCESS_WIFI_STATE, 
    			READ_PHONE_STATE, 
    			WRITE_EXTERNAL_STORAGE, 
    			ACCESS_COARSE_LOCATION,
    			ACCESS_FINE_LOCATION, 
    			CAMERA, 
    			VIBRATE, 
    			RECORD_AUDIO, 
    			ACCESS_LOCATION_EXTRA_COMMANDS, 
    			BROADCAST_STICKY };
        List<String> requestList = null;
        StringBuffer result = null;
        if (permissions != null && permissions.length > 0) {
            requestList = new ArrayList<String>();
            result = new StringBuffer();
            result.append("Missing Permission:");
            for (int i = 0; i < permissions.length; i++) {
                String value = getMissingPermission(context,permissions[i]);
                if (value != null && !"".equals(value)) {
                    requestList.add(value);
                }
            }
            if (requestList != null && requestList.size() > 0) {
                int size = requestList.size();
                // Adds every entry but the last with a "; " separator, so the list carries no
                // trailing separator.
                for (int i = 0; i < size - 1; i++) {
                    result.append(requestList.get(i)).append("; ");
                }
                result.append(requestList.get(size - 1));
                Toast.makeText(context, result, Toast.LENGTH_LONG).show();
            } 
        }
    }
    
    
    /**
     * Returns the permission name when it is not granted to the caller or to this app, and null
     * otherwise.
     */
    private String getMissingPermission(Context context, String permission) {
        String result = null;
        if (context.checkCallingOrSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
            result = permission;
        }
        return result;
    }


	
	
}
