package com.belrevia.maps.fanet

import android.app.Service
import android.content.Intent
import android.os.IBinder

import com.capacitorjs.community.plugins.bluetoothle.ActiveGattRegistry

/**
 * Started by MainActivity; when the app's task is removed it closes every open GATT connection and
 * stops itself. Nothing binds to it.
 */
class BleCleanupService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onTaskRemoved(rootIntent: Intent?) {
        ActiveGattRegistry.closeAll()
        stopSelf()
        super.onTaskRemoved(rootIntent)
    }
}
