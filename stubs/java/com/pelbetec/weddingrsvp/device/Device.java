// Plays the device and the web page under Robolectric for the start and the tests: device lines act on the
// device, other lines are the page's calls, posted to the bridge as its JavaScript posts them.
package com.pelbetec.weddingrsvp.device;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Looper;
import android.provider.Telephony;
import android.telephony.SmsManager;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import androidx.core.content.FileProvider;
import com.android.internal.telephony.ISms;
import com.getcapacitor.BridgeActivity;
import com.getcapacitor.MessageHandler;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowWebView;

public class Device {

    /** Keeps each script that the bridge sends to the page. */
    @Implements(WebView.class)
    public static class PageWebView extends ShadowWebView {

        static final List<String> scripts = new ArrayList<>();

        /**
         * Only records the script: nothing runs in a page and the callback is never called, unlike
         * WebView, which evaluates the script and passes its result to a non-null callback.
         */
        @Implementation
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            scripts.add(script);
        }
    }

    @Implements(ServiceWorkerController.class)
    public static class ShadowServiceWorkerController {

        @Implementation
        protected static ServiceWorkerController getInstance() {
            // Each call builds a new controller, unlike Android's getInstance, which gives one
            // shared instance. Its settings are null, where Android returns a settings object, and
            // any client passed in is dropped.
            return new ServiceWorkerController() {
                @Override
                public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
                    return null;
                }

                @Override
                public void setServiceWorkerClient(ServiceWorkerClient client) {}
            };
        }
    }

    private final ActivityController<? extends Activity> controller;
    public final BridgeActivity activity;
    private final MessageHandler page;
    private int callbackId;
    private Intent prompt;

    public Device() throws Exception {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "130";
        ShadowWebView.setCurrentWebViewPackage(webView);
        ShadowServiceManager.addBinderService("isms", ISms.class, ISms.Stub.asInterface(new Binder()));
        Robolectric.setupContentProvider(SmsInbox.class, "sms");
        // A new process, with a new cache dir: FileProvider's cached roots go.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        var app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        controller = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup();
        activity = (BridgeActivity) controller.get();
        page = (MessageHandler) shadowOf(activity.getBridge().getWebView()).getJavascriptInterface("androidBridge");
        settle();
        PageWebView.scripts.clear();
    }

    /** Plays a line; gives what reached the page and what the device did. */
    public List<String> play(String line) throws Exception {
        JSONObject json = new JSONObject(line);
        switch (json.optString("device")) {
            case "":
                page.postMessage(json.put("type", "message").put("callbackId", String.valueOf(++callbackId)).toString());
                break;
            case "grant":
                JSONArray permissions = json.getJSONArray("permissions");
                for (int i = 0; i < permissions.length(); i++) shadowOf(activity.getApplication()).grantPermissions(permissions.getString(i));
                break;
            case "answer":
                String[] asked = prompt.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
                if (json.getBoolean("grant")) shadowOf(activity.getApplication()).grantPermissions(asked);
                int[] results = new int[asked.length];
                for (int i = 0; i < asked.length; i++) results[i] = activity.checkSelfPermission(asked[i]);
                shadowOf(activity).receiveResult(prompt, Activity.RESULT_OK, new Intent()
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked).putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
                break;
            case "sms":
                JSONArray parts = json.getJSONArray("parts");
                byte[][] pdus = new byte[parts.length()][];
                for (int i = 0; i < pdus.length; i++) pdus[i] = deliverPdu(json.getString("from"), parts.getString(i), json.getLong("at"));
                activity.sendBroadcast(new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION).putExtra("pdus", pdus).putExtra("format", "3gpp"));
                break;
            case "inbox":
                ContentValues message = new ContentValues();
                message.put("address", json.getString("from"));
                message.put("body", json.getString("body"));
                message.put("date", json.getLong("date"));
                activity.getContentResolver().insert(Telephony.Sms.Inbox.CONTENT_URI, message);
                break;
            case "install":
                PackageInfo installed = new PackageInfo();
                installed.packageName = json.getString("package");
                shadowOf(activity.getPackageManager()).installPackage(installed);
                break;
            case "destroy":
                controller.pause().stop().destroy();
                break;
            default:
                throw new IllegalArgumentException("unknown device line: " + line);
        }
        settle();
        List<String> out = new ArrayList<>();
        for (String script : PageWebView.scripts) out.add(script.replaceFirst("^window\\.Capacitor\\.fromNative\\((.*)\\)$", "$1"));
        PageWebView.scripts.clear();
        ShadowSmsManager sms = shadowOf(activity.getSystemService(SmsManager.class));
        var text = sms.getLastSentTextMessageParams();
        var multipart = sms.getLastSentMultipartTextMessageParams();
        if (text != null) out.add("device sent " + new JSONObject().put("to", text.getDestinationAddress()).put("parts", new JSONArray(List.of(text.getText()))));
        if (multipart != null) out.add("device sent " + new JSONObject().put("to", multipart.getDestinationAddress()).put("parts", new JSONArray(multipart.getParts())));
        sms.clearLastSentTextMessageParams();
        sms.clearLastSentMultipartTextMessageParams();
        for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null; ) {
            if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(started.getAction())) prompt = started;
            out.add("device started " + describe(started));
        }
        return out;
    }

    /** Runs what the plugins' thread and the main thread have queued. */
    private void settle() {
        for (int round = 0; round < 3; round++) {
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper.getThread().isAlive()) shadowOf(looper).idle();
            }
        }
    }

    private JSONObject describe(Intent intent) throws Exception {
        JSONObject out = new JSONObject();
        if (Intent.ACTION_CHOOSER.equals(intent.getAction())) {
            out.put("chooser", intent.getCharSequenceExtra(Intent.EXTRA_TITLE));
            intent = intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        }
        out.put("action", intent.getAction()).put("package", intent.getPackage()).put("type", intent.getType());
        out.put("text", intent.getStringExtra(Intent.EXTRA_TEXT));
        Uri stream = intent.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        if (stream != null) {
            try (InputStream in = activity.getContentResolver().openInputStream(stream)) {
                out.put("stream", stream).put("bytes", in.readAllBytes().length);
            }
        }
        return out;
    }

    /** A 3GPP SMS-DELIVER PDU in UCS-2. */
    private static byte[] deliverPdu(String from, String text, long at) {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        String digits = from.replace("+", "");
        pdu.write(0); // no SMSC address
        pdu.write(0x04); // SMS-DELIVER, no more messages
        pdu.write(digits.length());
        pdu.write(from.startsWith("+") ? 0x91 : 0x81); // international or unknown number
        pdu.writeBytes(semiOctets(digits));
        pdu.write(0); // protocol identifier
        pdu.write(0x08); // UCS-2
        ZonedDateTime time = Instant.ofEpochMilli(at).atZone(ZoneOffset.UTC);
        pdu.writeBytes(semiOctets(String.format("%02d%02d%02d%02d%02d%02d00", time.getYear() % 100, time.getMonthValue(),
            time.getDayOfMonth(), time.getHour(), time.getMinute(), time.getSecond())));
        byte[] body = text.getBytes(StandardCharsets.UTF_16BE);
        pdu.write(body.length);
        pdu.writeBytes(body);
        return pdu.toByteArray();
    }

    /** Digits two to a byte, low nibble first, padded with F. */
    private static byte[] semiOctets(String digits) {
        byte[] out = new byte[(digits.length() + 1) / 2];
        for (int i = 0; i < digits.length(); i++) out[i / 2] |= (digits.charAt(i) - '0') << (i % 2 * 4);
        if (digits.length() % 2 == 1) out[out.length - 1] |= (byte) 0xF0;
        return out;
    }
}
