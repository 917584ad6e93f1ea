/*
 * Checks that GeoLocationManager builds a PositionInfo from Device's fixed location and the
 * address DeviceGeocoder returns, and that it caches the result. Once the address has no locality,
 * getPositionInfo returns an empty result and the cache keeps the earlier object.
 */
package com.huawei.juad.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.huawei.juad.android.data.PositionInfo;
import com.huawei.juad.android.manager.GeoLocationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GeoLocationManagerTest {

    @Test
    public void theGeocoderGivesThePositionAndAnIncompleteAddressKeepsTheCachedOne() throws Exception {
        Device.setUp();
        GeoLocationManager geo = new GeoLocationManager(RuntimeEnvironment.getApplication());
        PositionInfo position = geo.getPositionInfo();
        assertEquals(31.2304, position.lat, 0);
        assertEquals("Shanghai", position.cityName);
        // The four address parts are joined with no separator.
        assertEquals("ChinaShanghaiShanghaiNanjing Road", position.info);
        assertSame(position, geo.getCachedPositionInfo());

        // DeviceGeocoder hands out the same Address objects, so this edit changes the next lookup.
        DeviceGeocoder.addresses.get(0).setLocality(null);
        assertTrue(geo.getPositionInfo().isEmpty());
        assertSame(position, geo.getCachedPositionInfo());
    }
}
