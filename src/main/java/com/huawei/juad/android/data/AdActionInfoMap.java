/*
 * Process-wide static registry of AdActionInfo records keyed by string; DownloadManager uses
 * JuAdView.reportUrl as the key.
 */
package com.huawei.juad.android.data;

import java.util.HashMap;

/**
 * @description 保存记录所有广告物料状态的单例模式map
 */
public class AdActionInfoMap {
	private AdActionInfoMap() {

	}
	private static HashMap<String, AdActionInfo> adInfoHashMap = new HashMap<String, AdActionInfo>();

	/**
	 * Returns the live map itself, so callers change this same map; setAdInfoHashMap swaps it out
	 * for every later caller.
	 */
	public static HashMap<String, AdActionInfo> getAdInfoHashMap() {
		
		return adInfoHashMap;
	}

	public static void setAdInfoHashMap(
			HashMap<String, AdActionInfo> adInfoHashMap) {
		AdActionInfoMap.adInfoHashMap = adInfoHashMap;
	}
}
