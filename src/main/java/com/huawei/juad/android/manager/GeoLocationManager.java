/*
 * Finds the device's position and a readable address from one of three sources, and stores any
 * non-empty result in the static JuAdUtil.cachedPositionInfo. A last-known fix from the best
 * enabled provider (or the network provider) goes either to the platform Geocoder or to a
 * reverse-geocoding GET request. A separate path POSTs the visible cell towers to a location web
 * service instead. getPositionInfo picks among these by SDK level and returns an empty
 * PositionInfo when none succeeds; getCachedPositionInfo returns whatever the last success stored.
 */
package com.huawei.juad.android.manager;

import android.content.Context;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.util.Log;

import com.huawei.juad.android.data.CellIdInfo;
import com.huawei.juad.android.data.PositionInfo;
import com.huawei.juad.android.request.HttpGetRequest;
import com.huawei.juad.android.request.HttpPostRequest;
import com.huawei.juad.android.util.CellIdInfoUtil;
import com.huawei.juad.android.util.JuAdLog;
import com.huawei.juad.android.util.JuAdUtil;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.json.JSONArray;
import org.json.JSONObject;

public class GeoLocationManager {
    private static final String TAG = "GeoLocationManager";
    /**
     * Template with two %s slots, filled in getByGoogleServer1 with latitude first, then
     * longitude.
     */
    private final static String GOOGLEMAP_SERVER1_URL = "https://ditu.google.cn/maps/geo?output=json&key=abcdef&q=%s,%s";
    /**
     * Endpoint that takes the JSON cell tower body built by createRequestBody and answers with a
     * JSON "location" object.
     */
    private final static String GOOGLEMAP_SERVER2_URL = "https://www.google.com/loc/json";
    private LocationManager mlocationManager = null;
    private Context mcontext = null;

    /**
     * Fails fast, so every later method can use mcontext and mlocationManager without null checks:
     * a null context, or a context that returns no location service, throws NullPointerException.
     */
    public GeoLocationManager(Context context) throws NullPointerException {
        if (context == null) {
            throw new NullPointerException("NULL context!");
        }
        mcontext = context;
        mlocationManager = (LocationManager) mcontext
                .getSystemService(Context.LOCATION_SERVICE);
        if (mlocationManager == null) {
            throw new NullPointerException("NULL LocationManager!");
        }
    }

    /**
     * Returns the first non-empty result from the chosen source and caches it; otherwise returns a
     * new empty PositionInfo. The result is never null.
     */
    public PositionInfo getPositionInfo() {
        PositionInfo info = null;
        int sdkVersion = Build.VERSION.SDK_INT;
        Log.i(TAG, "sdkVersion = " + sdkVersion);
        // Geocoder first; otherwise the map web service, then the cell tower lookup
        if (sdkVersion > Build.VERSION_CODES.DONUT && (info = this.getByAPI()) != null) {
            // A Geocoder result that is non-null but empty does not fall back to the web services;
            // it goes straight to the empty result at the end.
            if (!info.isEmpty()) {
                JuAdUtil.cachedPositionInfo = info;
                return info;
            }
        } else {
            // Reached when the SDK is DONUT or older, or when getByAPI returned null.
            info = this.getByGoogleServer1();
            if (info != null) {
                if (!info.isEmpty()) {
                    JuAdUtil.cachedPositionInfo = info;
                    return info;
                }
            } else if (sdkVersion > Build.VERSION_CODES.DONUT) {
                // Runs only when the GET lookup returned null and the SDK is newer than DONUT. A
                // non-null but empty GET result skips this path.
                info = this.getByGoogleServer2();

                if (info != null) {
                    if (!info.isEmpty()) {
                        JuAdUtil.cachedPositionInfo = info;
                        return info;
                    }
                }
            }

        }
        // The empty fallback is not written to the cache, so an earlier successful position stays
        // available through getCachedPositionInfo.
        info = new PositionInfo();
        return info;
    }

    /**
     * Lazily puts an empty PositionInfo into the shared static field on first use, so callers
     * never receive null, even before any lookup has run.
     */
    public PositionInfo getCachedPositionInfo() {
        JuAdLog.v(TAG, "==========getCachedPositionInfo====================");
        if (JuAdUtil.cachedPositionInfo == null) {
            JuAdUtil.cachedPositionInfo = new PositionInfo();
        }
        return JuAdUtil.cachedPositionInfo;
    }

    /**
     * Reverse-geocodes the last known fix over HTTP GET. Returns null if there is no fix, no
     * response, a status other than 200, no entity, no "Placemark" key, an empty Placemark array,
     * or any read or parse exception.
     */
    private PositionInfo getByGoogleServer1() {
        PositionInfo info = null;
        Location location = getCurrentLocation();

        if (location != null) {
            HttpGetRequest httpGetReq = new HttpGetRequest(this.mcontext);
            // Doubles fill the %s slots through their string form, so latitude 39.9 and longitude
            // 116.4 become "39.9" and "116.4" in the query.
            String url = String.format(GOOGLEMAP_SERVER1_URL,
                    location.getLatitude(), location.getLongitude());
            HttpResponse resp = httpGetReq.get(url);
            if (resp != null) {
                int respCode = resp.getStatusLine().getStatusCode();

                JuAdLog.v(TAG, "==============getByGoogleServer1 RESPONSE statusCode===" + respCode);
                if (respCode == 200) {
                    HttpEntity respEnt = resp.getEntity();
                    if (respEnt != null) {
                        String respString = null;
                        try {
                            InputStream instream = respEnt.getContent();
                            InputStreamReader reader = new InputStreamReader(
                                    instream, "UTF-8");
                            // Reads the UTF-8 body in chunks of at most 2048 chars, appending only
                            // the i chars actually read, until read returns -1.
                            char[] chunk = new char[2048];
                            StringBuffer buffer = new StringBuffer();
                            int i = 0;
                            while ((i = reader.read(chunk, 0, chunk.length)) != -1) {
                                buffer.append(chunk, 0, i);
                            }
                            reader.close();
                            respString = buffer.toString();
                            JSONObject json = new JSONObject(
                                    respString);
                            // Coordinates come from the device fix, not from the response. Only
                            // the address text is taken from the JSON.
                            if (json.has("Placemark")) {
                                JSONObject tempJsonObj = null;
                                info = new PositionInfo();
                                info.lat = location.getLatitude();
                                info.lng = location.getLongitude();
                                JSONArray addressArray = json
                                        .getJSONArray("Placemark");
                                // Uses only the first placemark. Each nested level
                                // (AddressDetails, Country, AdministrativeArea, Locality) is
                                // entered only if its key exists, so a missing level leaves the
                                // deeper names unset.
                                if (addressArray.length() > 0) {
                                    tempJsonObj = addressArray.getJSONObject(0);
                                    if (tempJsonObj.has("address")) {
                                        info.info = tempJsonObj.getString("address");
                                    }
                                    if (tempJsonObj.has("AddressDetails")) {
                                        tempJsonObj = tempJsonObj.getJSONObject("AddressDetails");

                                        if (tempJsonObj.has("Country")) {
                                            tempJsonObj = tempJsonObj.getJSONObject("Country");
                                            if (tempJsonObj.has("CountryName")) {
                                                info.countryName = tempJsonObj
                                                        .getString("CountryName");
                                            }
                                            if (tempJsonObj.has("AdministrativeArea")) {
                                                tempJsonObj = tempJsonObj
                                                        .getJSONObject("AdministrativeArea");
                                                if (tempJsonObj.has("AdministrativeAreaName")) {
                                                    info.provinceName = tempJsonObj
                                                            .getString("AdministrativeAreaName");
                                                }
                                                if (tempJsonObj.has("Locality")) {
                                                    tempJsonObj = tempJsonObj
                                                            .getJSONObject("Locality");
                                                    if (tempJsonObj.has("LocalityName")) {
                                                        info.cityName = tempJsonObj
                                                                .getString("LocalityName");
                                                    }

                                                }
                                            }
                                        }
                                    }
                                } else {
                                    // An empty Placemark array discards the info object that was
                                    // already created.
                                    info = null;
                                }

                            }

                        } catch (Exception ex) {
                            // Any IO or JSON failure turns the whole result into null, even if
                            // some fields were already filled.
                            info = null;
                        }
                    }

                }

            }

        }
        return info;
    }

    /**
     * Sends the cell tower request and parses the reply. Returns null if post returns null, the
     * body is missing, or any exception occurs. A reply without "location" also gives null.
     */
    private PositionInfo getByGoogleServer2() {
        try {
            HttpPostRequest httpPost = new HttpPostRequest(this.mcontext, GOOGLEMAP_SERVER2_URL);
            byte[] requestBody = createRequestBody();
            String[] resp = httpPost.post(requestBody);

            if (resp == null) {
                return null;
            }
            // post returns a pair: index 0 holds the response code, used only for logging, and
            // index 1 holds the body text.
            if (resp[1] == null) {// no response content
                return null;
            }
            JuAdLog.v(TAG, "==========getByGoogleServer2 RESPONSE CODE======" + resp[0]);
            JSONObject json = new JSONObject(resp[1]);
            PositionInfo info = null;
            if (json.has("location")) {
                JuAdLog.v(TAG, "==========getByGoogleServer2====================");
                JSONObject locationObject = json.getJSONObject("location");
                JSONObject tempJsonObj = null;
                info = new PositionInfo();
                if (locationObject != null) {
                    // Latitude and longitude are read independently; a missing key leaves that
                    // coordinate at its default.
                    if (locationObject.has("latitude")) {
                        info.lat = locationObject.getDouble("latitude");
                    }
                    if (locationObject.has("longitude")) {
                        info.lng = locationObject.getDouble("longitude");
                    }
                    if (locationObject.has("address")) {// get location
                                                        // description
                        tempJsonObj = locationObject.getJSONObject("address");
                        if (tempJsonObj.has("country")) {
                            info.countryName = tempJsonObj.getString("country");
                        }
                        if (tempJsonObj.has("region")) {
                            info.provinceName = tempJsonObj
                                    .getString("region");
                        }
                        if (tempJsonObj.has("city")) {
                            info.cityName = tempJsonObj.getString("city");
                        }
                        // info.info is built only when "street" exists; without it, the country,
                        // region and city are set but the combined address text is not.
                        String street = "";
                        String streetNumber = "";
                        if (tempJsonObj.has("street")) {
                            street = tempJsonObj.getString("street");
                            if (tempJsonObj.has("street_number")) {
                                streetNumber = tempJsonObj.getString("street_number");
                            }
                            // Parts are joined with no separators. For example, country "A",
                            // region "B", city "C", street "Main St" and number "5" give "ABCMain
                            // St5".
                            street = street + streetNumber;
                            info.info = info.countryName + info.provinceName
                                    + info.cityName + street;
                        }
                    }
                }
            }

            return info;

        } catch (Exception ex) {
            ex.printStackTrace();
            return null;

        }

    }

    /**
     * Builds the JSON POST body from the cell list. If the list is null or empty, it returns a
     * zero-length array.
     */
    private byte[] createRequestBody() {
        ArrayList<CellIdInfo> cellIdInfoList = CellIdInfoUtil.getCellIdInfoList(mcontext);

        JSONObject jsonReq = null;
        byte[] requestBody = {};
        if (cellIdInfoList != null && !cellIdInfoList.isEmpty()) {
            jsonReq = new JSONObject();
            try {
                jsonReq.put("version", "1.1.0");
                jsonReq.put("host", "maps.google.com");
                // Home network codes and radio type come from the first cell in the list only.
                jsonReq.put("home_mobile_country_code", cellIdInfoList.get(0).mcc);
                jsonReq.put("home_mobile_network_code", cellIdInfoList.get(0).mnc);
                jsonReq.put("radio_type", cellIdInfoList.get(0).radioType);
                jsonReq.put("request_address", true);
                // The address language depends only on the first cell's mcc: 460 selects zh_CN,
                // and any other value selects en_US.
                if (cellIdInfoList.get(0).mcc == 460) {
                    jsonReq.put("address_language", "zh_CN");
                } else {
                    jsonReq.put("address_language", "en_US");
                }
                JSONArray jsonCells = new JSONArray();
                int celllistSize = cellIdInfoList.size();
                // Each cell becomes one cell_towers entry with its own id, area code, country and
                // network codes, in list order.
                for (int i = 0; i < celllistSize; i++) {
                    JSONObject item = new JSONObject();
                    item.put("cell_id", cellIdInfoList.get(i).cellId);
                    item.put("location_area_code", cellIdInfoList.get(i).lac);
                    item.put("mobile_country_code", cellIdInfoList.get(i).mcc);
                    item.put("mobile_network_code", cellIdInfoList.get(i).mnc);
                    // Every tower is sent with age 0.
                    item.put("age", 0);
                    jsonCells.put(item);
                }

                jsonReq.put("cell_towers", jsonCells);

            } catch (Exception ex) {
                ex.printStackTrace();
            }
            // If a put throws, the exception is printed and whatever keys were added before the
            // failure are still serialized and sent.
            requestBody = jsonReq.toString().getBytes();
        }
        return requestBody;
    }

    /**
     * Reverse-geocodes the last known fix with the platform Geocoder, asking for at most one
     * result. Returns null when there is no fix, no address is found, or the lookup throws.
     */
    private PositionInfo getByAPI() {
        PositionInfo info = null;
        Location location = this.getCurrentLocation();

        if (location != null) {
            // Address names follow the device's default locale.
            Geocoder gc = new Geocoder(this.mcontext, Locale.getDefault());

            List<Address> locationList = null;
            try {
                locationList = gc.getFromLocation(location.getLatitude(),
                        location.getLongitude(), 1);
                JuAdLog.v(TAG, "==========getByAPI====================");

                if (locationList != null && locationList.size() > 0) {
                    Address address = locationList.get(0);
                    info = new PositionInfo();
                    info.lat = location.getLatitude();
                    info.lng = location.getLongitude();

                    // Each null field from Address becomes "", so the concatenated info text never
                    // contains the word "null".
                    info.provinceName = (address.getAdminArea() == null ? ""
                            : address.getAdminArea());
                    info.countryName = (address.getCountryName() == null ? ""
                            : address.getCountryName());
                    info.cityName = (address.getLocality() == null ? ""
                            : address.getLocality());

                    String street = (address.getThoroughfare() == null ? ""
                            : address.getThoroughfare());
                    // The street text is the thoroughfare followed directly by the third address
                    // line (index 2). For example, "Road" plus "Block 3" gives "RoadBlock 3".
                    street += (address.getAddressLine(2) == null ? "" : address
                            .getAddressLine(2));
                    info.info = info.countryName + info.provinceName
                            + info.cityName + street;
                }
            } catch (Exception e) {
                e.printStackTrace();
                info = null;
            }
        }

        return info;
    }

    /**
     * Uses only cached last-known fixes and never requests a new one, so the result can be stale,
     * or null if no provider has a fix.
     */
    private Location getCurrentLocation() {
        Location location = null;
        String locationProviderName = this.getLocationProviderName();
        if (locationProviderName != null) {
            try {
                // Exceptions from this lookup are printed and treated like a missing fix, which
                // triggers the network fallback below.
                location = mlocationManager
                        .getLastKnownLocation(locationProviderName);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (location == null) {// if get location from select provider
                                   // failed
                if (this.mlocationManager
                        .isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                    location = this.mlocationManager
                            .getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                }
            }
        }
        return location;
    }

    /**
     * Asks for the best enabled provider that offers fine accuracy, allows cost, and has no power,
     * altitude, bearing or speed requirement.
     */
    private String getLocationProviderName() {
        String name = null;
        if (mlocationManager != null) {
            final Criteria criteria = new Criteria();
            criteria.setAccuracy(Criteria.ACCURACY_FINE);
            criteria.setAltitudeRequired(false);
            criteria.setBearingRequired(false);
            criteria.setCostAllowed(true);
            criteria.setSpeedRequired(false);
            criteria.setPowerRequirement(Criteria.NO_REQUIREMENT);
            // The second argument, true, limits the choice to enabled providers.
            name = mlocationManager.getBestProvider(criteria, true);
            // A null or blank provider name falls back to GPS, so the returned name is non-null
            // whenever mlocationManager is set.
            if (name == null || name.trim().length() == 0) {
                name = LocationManager.GPS_PROVIDER;
            }

        }
        return name;
    }

}
