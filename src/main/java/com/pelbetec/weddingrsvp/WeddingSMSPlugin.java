/*
 * Bridges Android SMS to the web layer under the plugin name WeddingSMS, with two permission
 * aliases: send (SEND_SMS) and receive (RECEIVE_SMS plus READ_SMS). sendSMS, startListening and
 * getRecentSMS each check the alias they need first and reject the call if it is not granted, so
 * requestPermissions should run before them. sendSMS hands text to SmsManager, getRecentSMS
 * queries the inbox content provider, and startListening registers the inner receiver, which
 * forwards incoming messages as smsReceived events. startListening, stopListening and
 * handleOnDestroy keep the shared smsReceiver and listenerRegistered fields in step.
 */
package com.pelbetec.weddingrsvp;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.Telephony;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.util.ArrayList;

@CapacitorPlugin(
    name = "WeddingSMS",
    permissions = {
        @Permission(strings = { Manifest.permission.SEND_SMS }, alias = "send"),
        @Permission(strings = { Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_SMS }, alias = "receive")
    }
)
public class WeddingSMSPlugin extends Plugin {

    // SMS Receiver for incoming messages
    private class SmsReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Ignores any other broadcast action, so the receiver reacts only to the SMS-received
            // intent.
            if (!Telephony.Sms.Intents.SMS_RECEIVED_ACTION.equals(intent.getAction())) {
                return;
            }
            // A long SMS arrives as several PDUs, so the array holds one SmsMessage per part; a
            // null or empty array means there is nothing to report.
            SmsMessage[] msgs = Telephony.Sms.Intents.getMessagesFromIntent(intent);
            if (msgs == null || msgs.length == 0) return;

            StringBuilder body = new StringBuilder();
            // This fallback time is used only if every message in the array is null; otherwise the
            // loop overwrites it.
            long timestamp = System.currentTimeMillis();
            String phone = null;

            for (SmsMessage m : msgs) {
                if (m == null) continue;
                // The sender is taken from the first non-null part; the addresses of later parts
                // are not read.
                if (phone == null) phone = m.getOriginatingAddress();
                String part = m.getMessageBody();
                if (part != null) body.append(part);
                // Ends up as the timestamp of the last non-null part; for example, parts stamped
                // 1000 and 1002 give at = 1002.
                timestamp = m.getTimestampMillis();
            }

            // Without a sender, no event is emitted, even if a body was collected.
            if (phone == null) return;

            JSObject data = new JSObject();
            data.put("phone", phone);
            // The body is the parts joined in array order with no separator, and null parts are
            // skipped.
            data.put("body", body.toString());
            data.put("at", timestamp);
            notifyListeners("smsReceived", data);
        }
    }

    private SmsReceiver smsReceiver;
    // True only while startListening's receiver is registered with the context; stopListening and
    // handleOnDestroy read it to decide whether to unregister.
    private boolean listenerRegistered = false;

    @Override
    public void load() {
        super.load();
    }

    @PluginMethod
    @Override
    public void requestPermissions(PluginCall call) {
        // When both aliases are already granted, the call resolves at once without a system
        // prompt.
        if (getPermissionState("send") == PermissionState.GRANTED
                && getPermissionState("receive") == PermissionState.GRANTED) {
            JSObject ret = new JSObject();
            ret.put("send", true);
            ret.put("receive", true);
            call.resolve(ret);
            return;
        }
        // Requests every alias declared in the annotation; the result arrives in
        // permissionsCallback, which is named here by string, so renaming that method breaks the
        // flow.
        requestAllPermissions(call, "permissionsCallback");
    }

    @PermissionCallback
    private void permissionsCallback(PluginCall call) {
        JSObject ret = new JSObject();
        // Each alias is reported separately, so a user who grants send but denies receive gets
        // {send: true, receive: false}.
        ret.put("send", getPermissionState("send") == PermissionState.GRANTED);
        ret.put("receive", getPermissionState("receive") == PermissionState.GRANTED);
        call.resolve(ret);
    }

    @PluginMethod
    @Override
    public void checkPermissions(PluginCall call) {
        // Returns the same shape as permissionsCallback but never prompts.
        JSObject ret = new JSObject();
        ret.put("send", getPermissionState("send") == PermissionState.GRANTED);
        ret.put("receive", getPermissionState("receive") == PermissionState.GRANTED);
        call.resolve(ret);
    }

    /**
     * Sends an SMS message to one recipient. A leading "+" is added if missing.
     * Long messages get split via divideMessage().
     */
    @PluginMethod
    public void sendSMS(PluginCall call) {
        if (getPermissionState("send") != PermissionState.GRANTED) {
            call.reject("SMS send permission not granted");
            return;
        }
        String phone = call.getString("phone");
        String body = call.getString("body");
        // Both values are required; an empty string still passes this check.
        if (phone == null || body == null) {
            call.reject("Missing phone or body");
            return;
        }
        // Normalises the number to international form; for example, 15550100 becomes +15550100,
        // and a number that already starts with + is kept as is.
        if (!phone.startsWith("+")) phone = "+" + phone;

        try {
            SmsManager mgr;
            // From API 31 the manager comes from the system service; older versions use the static
            // default instance.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                mgr = getContext().getSystemService(SmsManager.class);
            } else {
                mgr = SmsManager.getDefault();
            }
            ArrayList<String> parts = mgr.divideMessage(body);
            // divideMessage splits the text at the per-message size limit; the multipart API is
            // used only when it yields more than one part.
            if (parts.size() > 1) {
                // Null sent and delivery intents mean no per-part status is reported, so resolving
                // ok only means the request was handed to SmsManager without an exception.
                mgr.sendMultipartTextMessage(phone, null, parts, null, null);
            } else {
                mgr.sendTextMessage(phone, null, body, null, null);
            }
            JSObject ret = new JSObject();
            ret.put("ok", true);
            ret.put("phone", phone);
            ret.put("parts", parts.size());
            call.resolve(ret);
        } catch (Exception e) {
            // Exceptions from SmsManager become a rejected JS promise carrying the exception
            // message.
            call.reject("SMS send failed: " + e.getMessage(), e);
        }
    }

    /**
     * Start listening for incoming SMS messages. Every received message emits
     * a "smsReceived" event to the WebView: {phone, body, at}
     */
    @PluginMethod
    public void startListening(PluginCall call) {
        if (getPermissionState("receive") != PermissionState.GRANTED) {
            call.reject("SMS receive permission not granted");
            return;
        }
        // Repeated calls are harmless: a second start resolves without registering another
        // receiver, so one incoming SMS does not emit twice.
        if (listenerRegistered) {
            call.resolve();
            return;
        }
        smsReceiver = new SmsReceiver();
        IntentFilter filter = new IntentFilter(Telephony.Sms.Intents.SMS_RECEIVED_ACTION);
        // Raises the filter priority to SYSTEM_HIGH_PRIORITY, which orders this receiver ahead of
        // lower-priority receivers for the broadcast.
        filter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
        // The receiver stays registered on the plugin context until stopListening or
        // handleOnDestroy unregisters it.
        getContext().registerReceiver(smsReceiver, filter);
        listenerRegistered = true;
        call.resolve();
    }

    @PluginMethod
    public void stopListening(PluginCall call) {
        if (smsReceiver != null && listenerRegistered) {
            try {
                // unregisterReceiver throws IllegalArgumentException for a receiver that is not
                // registered; the exception is swallowed so stop still resolves.
                getContext().unregisterReceiver(smsReceiver);
            } catch (IllegalArgumentException ignored) {
            }
            listenerRegistered = false;
            smsReceiver = null;
        }
        call.resolve();
    }

    /**
     * Read recent incoming SMS from the device's own Inbox (everything that
     * already hit the device, regardless of listener state). Optional sinceMs
     * filter; without it, no date filter is applied. At most 200 messages.
     * Returns: {messages: [{id, phone, body, at}, ...]}
     */
    @PluginMethod
    public void getRecentSMS(PluginCall call) {
        if (getPermissionState("receive") != PermissionState.GRANTED) {
            call.reject("SMS receive permission not granted");
            return;
        }
        // The default of 0 disables the date filter; any positive value keeps only messages whose
        // date is strictly after it, in milliseconds.
        long sinceMs = call.getLong("sinceMs", 0L);
        JSArray arr = new JSArray();
        Cursor c = null;
        try {
            Uri uri = Telephony.Sms.Inbox.CONTENT_URI;
            String[] cols = { "_id", "address", "body", "date" };
            String selection = sinceMs > 0 ? "date > ?" : null;
            String[] selArgs = sinceMs > 0 ? new String[] { String.valueOf(sinceMs) } : null;
            // The LIMIT clause is appended to the sort-order argument, so the provider returns at
            // most 200 rows, newest first.
            c = getContext().getContentResolver().query(uri, cols, selection, selArgs, "date DESC LIMIT 200");
            if (c != null) {
                // getColumnIndex returns -1 for a missing column; such fields fall back to an
                // empty string or 0 below.
                int idxId = c.getColumnIndex("_id");
                int idxAddr = c.getColumnIndex("address");
                int idxBody = c.getColumnIndex("body");
                int idxDate = c.getColumnIndex("date");
                while (c.moveToNext()) {
                    JSObject m = new JSObject();
                    m.put("id", idxId >= 0 ? c.getString(idxId) : "");
                    m.put("phone", idxAddr >= 0 ? c.getString(idxAddr) : "");
                    m.put("body", idxBody >= 0 ? c.getString(idxBody) : "");
                    m.put("at", idxDate >= 0 ? c.getLong(idxDate) : 0L);
                    arr.put(m);
                }
            }
            JSObject ret = new JSObject();
            ret.put("messages", arr);
            call.resolve(ret);
        } catch (Exception e) {
            call.reject("inbox read failed: " + e.getMessage(), e);
        } finally {
            // Closing in finally releases the cursor on both success and failure; a close error is
            // ignored so it cannot replace the resolved or rejected result.
            if (c != null) try { c.close(); } catch (Exception ignored) {}
        }
    }

    @Override
    protected void handleOnDestroy() {
        super.handleOnDestroy();
        // Performs the same unregister as stopListening when the plugin is destroyed, then clears
        // the flag.
        if (smsReceiver != null && listenerRegistered) {
            try {
                getContext().unregisterReceiver(smsReceiver);
            } catch (IllegalArgumentException ignored) {
            }
            listenerRegistered = false;
        }
    }
}
