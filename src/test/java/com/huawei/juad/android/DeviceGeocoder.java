package com.huawei.juad.android;

import android.location.Address;
import android.location.Geocoder;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The device's Geocoder: every Geocoder the code makes answers with the addresses that Device gives it.
 */
@Implements(Geocoder.class)
public class DeviceGeocoder {

    /**
     * Shared by every Geocoder. Device.setUp clears and refills it.
     */
    static final List<Address> addresses = new ArrayList<Address>();

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
        // A copy, so callers cannot change the shared list. A maxResults of 0 gives an empty list,
        // and one above the size gives every address.
        return new ArrayList<Address>(addresses.subList(0, Math.min(maxResults, addresses.size())));
    }
}
