/*
 * Drives the WeddingSMS plugin through the Device harness one JSON line at a time and checks both
 * the replies the page gets and the SMS the device sends. A fresh Device before each test starts
 * the app anew, so grants, inbox rows and listeners never carry over between tests. Page calls go
 * through call and device actions through play. Both flatten the output to single-quoted lines, so
 * expectations need no escaping.
 */
package com.pelbetec.weddingrsvp;

import static org.hamcrest.CoreMatchers.containsString;
import static org.hamcrest.CoreMatchers.endsWith;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThat;

import com.pelbetec.weddingrsvp.device.Device;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WeddingSMSPluginTest {

    /**
     * SEND alone grants sending, and RECEIVE lists both grants that receiving needs; the first
     * test shows that RECEIVE_SMS without READ_SMS still leaves receive false.
     */
    private static final String SEND = "'android.permission.SEND_SMS'", RECEIVE = "'android.permission.RECEIVE_SMS','android.permission.READ_SMS'";
    private Device device;

    @Before
    public void start() throws Exception {
        device = new Device();
    }

    /** What the line gave, a line each, in single quotes. */
    private String play(String line) throws Exception {
        // Each reply script and each device action is one list entry, so splitting the result on
        // newlines counts outputs, which the listener test relies on.
        return String.join("\n", device.play(line)).replace('"', '\'');
    }

    private String call(String method, String options) throws Exception {
        // Options are spliced in raw, so they must be a JSON object literal; Device adds the type
        // and the callback id.
        return play("{'pluginId':'WeddingSMS','methodName':'" + method + "','options':" + options + "}");
    }

    @Test
    public void receiveNeedsBothItsGrantsAndRequestPermissionsWaitsForTheAnswer() throws Exception {
        // RECEIVE_SMS is given without READ_SMS, so send is true but receive stays false.
        play("{'device':'grant','permissions':[" + SEND + ",'android.permission.RECEIVE_SMS']}");
        assertThat(call("checkPermissions", "{}"), endsWith("{'send':true,'receive':false}}"));
        // The reply to requestPermissions is only checked once the prompt is answered below, since
        // the answer line is what brings it.
        call("requestPermissions", "{}");
        // Denying keeps the state from before the prompt: send true, receive false.
        assertThat(play("{'device':'answer','grant':false}"), endsWith("{'send':true,'receive':false}}"));
        call("requestPermissions", "{}");
        assertThat(play("{'device':'answer','grant':true}"), endsWith("{'send':true,'receive':true}}"));
        // With every permission already held, the reply comes straight from the call itself.
        assertThat(call("requestPermissions", "{}"), endsWith("{'send':true,'receive':true}}"));
    }

    @Test
    public void sendSMSAddsThePlusAndSendsALongBodyInParts() throws Exception {
        // The permission is checked before the arguments, since phone and body are both valid
        // here.
        assertThat(call("sendSMS", "{'phone':'1','body':'Hi'}"), endsWith("'SMS send permission not granted'}}"));
        play("{'device':'grant','permissions':[" + SEND + "]}");
        assertThat(call("sendSMS", "{'phone':'1'}"), endsWith("'Missing phone or body'}}"));
        assertThat(call("sendSMS", "{'body':'Hi'}"), endsWith("'Missing phone or body'}}"));
        // A phone without a leading plus gets one added, so 972501234567 becomes +972501234567,
        // and a two-letter body goes as a single part.
        assertThat(call("sendSMS", "{'phone':'972501234567','body':'Hi'}"),
            endsWith("{'ok':true,'phone':'+972501234567','parts':1}}\ndevice sent {'to':'+972501234567','parts':['Hi']}"));
        // 161 characters are more than one 160-character message, so the body is split at the
        // well-known 153-character part size for concatenated GSM text: 153 + 8 = 161, giving two
        // parts.
        assertThat(call("sendSMS", "{'phone':'+1','body':'" + "x".repeat(161) + "'}"),
            endsWith("'parts':2}}\ndevice sent {'to':'+1','parts':['" + "x".repeat(153) + "','xxxxxxxx']}"));
    }

    @Test
    public void eachIncomingSMSIsOneEventUntilStopOrTheActivityEnds() throws Exception {
        // One message in two PDUs; the plugin is expected to join them into 'Hello there' and
        // report the sender and the time.
        String sms = "{'device':'sms','from':'+972501234567','parts':['Hello ','there'],'at':1765000000000}";
        // Without the receive grants, listening is refused.
        assertThat(call("startListening", "{}"), endsWith("'SMS receive permission not granted'}}"));
        play("{'device':'grant','permissions':[" + RECEIVE + "]}");
        call("addListener", "{'eventName':'smsReceived'}");
        call("startListening", "{}");
        // Starting twice must still register only one receiver, which the single event below
        // checks.
        call("startListening", "{}");
        String events = play(sms);
        // One line means one event, not one per PDU and not one per startListening call.
        assertEquals(1, events.split("\n").length);
        assertThat(events, endsWith("'data':{'phone':'+972501234567','body':'Hello there','at':1765000000000}}"));
        call("stopListening", "{}");
        assertEquals("", play(sms));
        call("startListening", "{}");
        // Destroying the activity must drop the receiver too, even though stopListening was not
        // called.
        play("{'device':'destroy'}");
        assertEquals("", play(sms));
    }

    @Test
    public void getRecentSMSGivesTheNewest200AfterSinceMs() throws Exception {
        assertThat(call("getRecentSMS", "{}"), endsWith("'SMS receive permission not granted'}}"));
        play("{'device':'grant','permissions':[" + RECEIVE + "]}");
        // Inserts 201 inbox rows one millisecond apart, dated 1765000000001 to 1765000000201, so
        // ids 1 to 201 follow the insert order.
        for (int i = 1; i <= 201; i++) play("{'device':'inbox','from':'+1','body':'Yes','date':" + (1765000000000L + i) + "}");
        String all = call("getRecentSMS", "{}");
        // Counting the 'id' keys shows the list holds 200 of the 201 rows, newest first, so row 1
        // is the one dropped.
        assertEquals(200, all.split("'id'").length - 1);
        assertThat(all, containsString("{'messages':[{'id':'201','phone':'+1','body':'Yes','at':1765000000201},{'id':'200'"));
        // sinceMs is exclusive: row 200 is dated exactly 1765000000200 and is left out, leaving
        // only row 201.
        assertThat(call("getRecentSMS", "{'sinceMs':1765000000200}"), endsWith("{'messages':[{'id':'201','phone':'+1','body':'Yes','at':1765000000201}]}}"));
    }
}
