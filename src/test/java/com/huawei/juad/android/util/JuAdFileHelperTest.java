/*
 * Checks that an asset at the assets root loads as an image when no directory is given, with the
 * file's path passed as its name.
 */
package com.huawei.juad.android.util;

import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class JuAdFileHelperTest {

    @Test
    public void anAssetListedAtTheRootLoadsWithoutADirectory() {
        // Robolectric lists the root's assets by their paths
        assertNotNull(JuAdFileHelper.getImageFromAssetFile(RuntimeEnvironment.getApplication(), null, "ad/juad_close.9.png"));
    }
}
