/*
 * Collects the serving cell and the neighbouring cells of the phone's current network into a list
 * of CellIdInfo, or returns null. The network operator string is split into a country code and a
 * network code. The network type then picks a branch: GSM-family types read GsmCellLocation,
 * CDMA-family types read CdmaCellLocation, and any other type leaves the result null. In both
 * branches the serving cell is added first, and each neighbour follows with the same country code
 * and network code.
 */
package com.huawei.juad.android.util;

import android.content.Context;
import android.os.Build;
import android.telephony.NeighboringCellInfo;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;
import android.util.Log;

import com.huawei.juad.android.data.CellIdInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * For getting cell ID
 */
public class CellIdInfoUtil {
	
	public static ArrayList<CellIdInfo> getCellIdInfoList(Context context) {
		ArrayList<CellIdInfo> agpsList = null;
		try {
			TelephonyManager telManager  = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			String networkOperator = telManager.getNetworkOperator();
			Log.i("CellIdInfoUtil", "networkOperator = " + networkOperator);
			// An absent, blank or literal "null" operator string ends the lookup with null.
			if (networkOperator == null || "".equals(networkOperator.trim()) || "null".equalsIgnoreCase(networkOperator.trim())) {
				return null;
			}
			// The first three characters are the country code and the rest is the network code.
			// For example, "12345" gives 123 and 45 after Integer.valueOf. A string shorter than
			// three characters, or one with non-digits, throws, and the catch turns that into
			// null.
			String mcc = networkOperator.substring(0,3);
			// The MNC is the rest, two or three digits.
			String mnc = networkOperator.substring(3);
			CellIdInfo info = null;
			int netType = telManager.getNetworkType();
			int phoneType = telManager.getPhoneType();
			Log.i("CellIdInfoUtil", "netType, phoneType = " + netType + "," + phoneType + ", Build.VERSION.SDK_INT = " +Build.VERSION.SDK_INT);
			
			if (netType == TelephonyManager.NETWORK_TYPE_GPRS
					|| netType == TelephonyManager.NETWORK_TYPE_EDGE
					|| netType == TelephonyManager.NETWORK_TYPE_HSPA
					) {
				
				// The cast throws if the phone reports another location type, and that also ends
				// in null.
				GsmCellLocation location = (GsmCellLocation) telManager.getCellLocation();
				if(location != null) {
					info = new CellIdInfo();
					agpsList = new ArrayList<CellIdInfo>();
					
					info.cellId = location.getCid();
					info.mcc = Integer.valueOf(mcc);
					info.mnc = Integer.valueOf(mnc);
					info.lac = location.getLac();
					info.radioType = "gsm";
					agpsList.add(info);
					
					List<NeighboringCellInfo> gsmInfoList = telManager.getNeighboringCellInfo();
					
					if (gsmInfoList != null && gsmInfoList.size() > 0) {
						int size = gsmInfoList.size();
						for (int i = 0; i < size; i++) {
							info = new CellIdInfo();
							info.cellId = gsmInfoList.get(i).getCid();
							info.lac = gsmInfoList.get(i).getLac();
							info.mcc = Integer.valueOf(mcc);
							info.mnc = Integer.valueOf(mnc);
							info.radioType = "gsm";
							agpsList.add(info);
						}
					}
				}
				
			} else if(netType == TelephonyManager.NETWORK_TYPE_CDMA
					|| netType == TelephonyManager.NETWORK_TYPE_1xRTT
					|| netType == TelephonyManager.NETWORK_TYPE_EVDO_0
					|| netType == TelephonyManager.NETWORK_TYPE_EVDO_A) {
				CdmaCellLocation location = (CdmaCellLocation) telManager.getCellLocation();
				if(location != null) {
					info = new CellIdInfo();
					agpsList = new ArrayList<CellIdInfo>();
					// For CDMA, the base station id is used as the cell id, the system id as the
					// network code and the network id as the area code.
					info.cellId = location.getBaseStationId();
					info.mcc = Integer.valueOf(mcc);
					info.mnc = location.getSystemId();
					info.lac = location.getNetworkId();
					info.radioType = "cdma";
					agpsList.add(info);
					
					List<NeighboringCellInfo> cdmaInfoList = telManager.getNeighboringCellInfo();
					
					if (cdmaInfoList != null && cdmaInfoList.size() > 0) {
						int size = cdmaInfoList.size();
						for (int i = 0; i < size; i++) {
							info = new CellIdInfo();
							info.cellId = cdmaInfoList.get(i).getCid();
							info.lac = cdmaInfoList.get(i).getLac();
							info.mcc = Integer.valueOf(mcc);
							info.mnc = location.getSystemId();
							info.radioType = "cdma";
							agpsList.add(info);
						}
					}
				}
				
			}
		} catch (Exception e) {
            // Any exception throws away a partly built list, so callers get null instead of a
            // partial result.
            agpsList = null;
			e.printStackTrace();
		}
		return agpsList;
	}
}
