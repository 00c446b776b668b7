/*
 * Starts the Capacitor host activity. It registers the SMS and share plugins before
 * super.onCreate, so the bridge can expose them to the web layer.
 */
package com.pelbetec.weddingrsvp;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        registerPlugin(WeddingSMSPlugin.class);
        registerPlugin(WeddingSharePlugin.class);
        super.onCreate(savedInstanceState);
    }
}
