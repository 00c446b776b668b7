/*
 * Checks how the WeddingShare plugin hands an invitation to another app. It covers which target it
 * picks, the intent's type and text, and the file it writes for an image. The share helper joins
 * the reply and each activity the app started, as Device reports them, into single-quoted lines.
 */
package com.pelbetec.weddingrsvp;

import static org.hamcrest.CoreMatchers.containsString;
import static org.hamcrest.CoreMatchers.endsWith;
import static org.junit.Assert.assertThat;

import com.pelbetec.weddingrsvp.device.Device;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WeddingSharePluginTest {

    private Device device;

    @Before
    public void start() throws Exception {
        device = new Device();
    }

    /** The reply and each activity that the app started, a line each, in single quotes. */
    private String share(String options) throws Exception {
        return String.join("\n", device.play("{'pluginId':'WeddingShare','methodName':'shareToWhatsApp','options':" + options + "}")).replace('"', '\'');
    }

    @Test
    public void anImageGoesToWhatsAppBusinessElseWhatsAppElseAChooser() throws Exception {
        String image = "{'text':'Come','imageBase64':'iVBORw0KGgo=','mimeType':'image/png'}";
        // With neither WhatsApp package installed, the plugin falls back to a chooser, and the
        // image is passed as a content URI from the app's FileProvider. Slashes show as \/ because
        // JSONObject escapes them.
        assertThat(share(image), containsString("{'ok':true,'target':'chooser'}}\ndevice started {'chooser':'שלח הזמנה',"
            + "'action':'android.intent.action.SEND','type':'image\\/png','text':'Come','stream':'content:\\/\\/com.pelbetec.weddingrsvp.fileprovider"));
        device.play("{'device':'install','package':'com.whatsapp'}");
        // Once com.whatsapp is installed, it becomes the direct target instead of the chooser.
        assertThat(share(image), containsString("{'ok':true,'target':'com.whatsapp'}}\ndevice started {'action':'android.intent.action.SEND','package':'com.whatsapp'"));
        device.play("{'device':'install','package':'com.whatsapp.w4b'}");
        // With both installed, com.whatsapp.w4b is preferred over com.whatsapp.
        assertThat(share(image), containsString("'target':'com.whatsapp.w4b'}}\ndevice started {'action':'android.intent.action.SEND','package':'com.whatsapp.w4b'"));
    }

    @Test
    public void textAloneIsSentAsPlainText() throws Exception {
        // There is no imageBase64, so the intent has no stream and its type is text/plain.
        assertThat(share("{'text':'Hi'}"), endsWith("'type':'text\\/plain','text':'Hi'}"));
    }

    @Test
    public void theImageFileIsNamedByItsType() throws Exception {
        // Pairs of mimeType and expected file extension; heic and a missing type both fall back to
        // .jpg.
        String[] types = { "'image/png'", ".png", "'image/webp'", ".webp", "'image/gif'", ".gif", "'image/heic'", ".jpg", "null", ".jpg" };
        for (int i = 0; i < types.length; i += 2) {
            // Eight base-64 characters without padding give 6 bytes, which Device reads back
            // through the content resolver.
            assertThat(share("{'imageBase64':'R0lGODlh','mimeType':" + types[i] + "}"), endsWith(types[i + 1] + "','bytes':6}"));
        }
    }
}
