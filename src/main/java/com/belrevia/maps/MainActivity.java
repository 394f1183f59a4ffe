package com.belrevia.maps;

import android.content.Intent;
import android.os.Bundle;

import com.capacitorjs.community.plugins.bluetoothle.ActiveGattRegistry;
import com.belrevia.maps.fanet.BleCleanupService;
import com.belrevia.maps.fanet.FanetBeaconPlugin;
import com.getcapacitor.BridgeActivity;

/**
 * Hosts the Capacitor bridge and owns process-wide BLE cleanup on exit.
 */
public class MainActivity extends BridgeActivity {

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Register before super.onCreate() so the plugin is part of the initial bridge load.
    registerPlugin(FanetBeaconPlugin.class);
    super.onCreate(savedInstanceState);
    // Starts the cleanup service on every create, after the bridge exists; startService on an
    // already running service does not create a second instance.
    startService(new Intent(this, BleCleanupService.class));
  }

  @Override
  public void onDestroy() {
    // Only close open GATT connections when the activity is really finishing,
    // not on configuration changes.
    if (isFinishing()) {
      ActiveGattRegistry.INSTANCE.closeAll();
    }
    // Superclass teardown runs after closing connections, so the bridge is still alive while they
    // close.
    super.onDestroy();
  }
}
