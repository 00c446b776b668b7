/*
 * Starts the app the way the launcher does, under Robolectric, and checks that the page's bridge
 * reaches both plugins. Each plugin answers one call through the bridge.
 */
package com.pelbetec.weddingrsvp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pelbetec.weddingrsvp.device.Device;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void theLauncherStartsTheAppAndThePageReachesBothPlugins() throws Exception {
        Device device = new Device();
        assertEquals(MainActivity.class, device.activity.getClass());
        // No grants are given yet, so both permissions report false, while success true shows that
        // the call reached WeddingSMS.
        assertTrue(device.play("{'pluginId':'WeddingSMS','methodName':'checkPermissions'}").get(0)
            .endsWith("\"success\":true,\"data\":{\"send\":false,\"receive\":false}}"));
        // 'a*' is not valid base-64, so the reply carries success false and the decode message
        // instead of a share.
        assertTrue(device.play("{'pluginId':'WeddingShare','methodName':'shareToWhatsApp','options':{'imageBase64':'a*'}}").get(0)
            .endsWith("\"success\":false,\"error\":{\"message\":\"share failed: bad base-64\"}}"));
    }
}
