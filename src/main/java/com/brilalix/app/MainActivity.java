/*
 * Registers the BackgroundFlush plugin before super.onCreate so the bridge has it at startup.
 */
package com.brilalix.app;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        registerPlugin(BackgroundFlushPlugin.class);
        super.onCreate(savedInstanceState);
    }
}
