/*
 * Plain holder for a coordinate pair and address text, where isEmpty says whether the address part
 * is usable.
 */
package com.huawei.juad.android.data;

/**
 * 位置信息类
 */
public class PositionInfo {
    /**
     * The strings start empty rather than null, so a new instance reports isEmpty as true.
     */
    public PositionInfo() {
        lat = 0.0D;
        lng = 0.0D;
        countryName = "";
        provinceName = "";
        cityName = "";
        thoroughfare = "";
        info = "";
    }

    /**
     * Empty if country, province, city or info is null or blank. lat, lng and thoroughfare are not
     * checked, so a position with coordinates alone still counts as empty.
     */
    public boolean isEmpty() {
        if (countryName == null || countryName.trim().length() == 0 || provinceName == null
                || provinceName.trim().length() == 0 || cityName == null || cityName.trim().length() == 0
                || info == null || info.trim().length() == 0){
            return true;
        }
        return false;
    }
    
    public double lat;
    public double lng;
    public String countryName;
    public String provinceName;
    public String cityName;
    public String thoroughfare;
    public String info;
}
