package com.belrevia.maps

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothProfile
import com.belrevia.maps.fanet.FanetBeaconEngine
import com.belrevia.maps.fanet.FanetLocationSource
import com.belrevia.maps.fanet.FanetNeighborTable
import com.belrevia.maps.fanet.FanetProtocol
import com.belrevia.maps.fanet.FanetRelayEngine
import com.belrevia.maps.fanet.RxFrameBuffer
import com.capacitorjs.community.plugins.bluetoothle.ActiveGattRegistry
import com.capacitorjs.community.plugins.bluetoothle.Device
import com.getcapacitor.JSObject
import com.getcapacitor.PluginCall
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.util.UUID

/**
 * Runs the app as Android and its web page do: Android creates MainActivity, the page calls the
 * plugin through the bridge, and Robolectric's Bluetooth shadows play the FANET radio.
 */
class AppHarness {
    init {
        // The app's singletons outlive one run; each run starts from a fresh process's state.
        FanetLocationSource.stop()
        FanetBeaconEngine.resetForTest()
        FanetRelayEngine.resetForTest()
        FanetNeighborTable.clear()
        RxFrameBuffer.clear()
        ActiveGattRegistry.closeAll()
    }

    val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    val activity: MainActivity get() = controller.get()

    /** What the plugin answered: data on resolve, error on reject; both null until it answers. */
    class Reply {
        var data: JSObject? = null
        var error: String? = null
    }

    fun call(method: String, vararg args: Pair<String, Any>): Reply {
        val reply = Reply()
        val json = JSObject().apply { for ((k, v) in args) put(k, v) }
        activity.bridge.callPluginMethod("FanetForeground", method, PluginCall(json) { data, error ->
            reply.data = data
            reply.error = error
        })
        return reply
    }

    /** armBeacon with every required value; [more] overrides or adds. */
    fun armBeacon(selfAddr: Int, vararg more: Pair<String, Any>) = call(
        "armBeacon", "selfAddr" to selfAddr, "name" to "Anna", "namePeriodMs" to 120_000.0, "air" to true,
        "aircraftType" to 1, "groundType" to 2, "maxFixAgeMs" to 60_000.0, "inFlight" to true,
        "batteryPct" to 80, "charging" to false, *more,
    )

    /** Waits out the beacon engine's 250 ms gap between two writes to the radio. */
    fun waitTxGap() = Thread.sleep(260)

    /** Runs what is queued on every looper, the location thread's among them. */
    fun idleAll() = ShadowLooper.getAllLoopers().forEach { shadowOf(it).idle() }

    fun now() = System.currentTimeMillis()

    /** The FANET radio over BLE: its FANET service, plus a battery-like characteristic that notifies. */
    inner class Radio(val address: String = "F4:12:FA:00:00:01") {
        val fanetChar = BluetoothGattCharacteristic(
            FanetProtocol.FANET_CHAR,
            BluetoothGattCharacteristic.PROPERTY_WRITE or BluetoothGattCharacteristic.PROPERTY_NOTIFY,
            BluetoothGattCharacteristic.PERMISSION_WRITE,
        ).apply { addDescriptor(BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE)) }
        val otherChar = BluetoothGattCharacteristic(OTHER_CHAR, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0)
            .apply { addDescriptor(BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE)) }
        private val device = Device(activity, address)
        private val remote = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)
        val gatt: BluetoothGatt = shadowOf(remote).bluetoothGatts.last()

        init {
            val service = BluetoothGattService(FanetProtocol.FANET_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY)
            service.addCharacteristic(fanetChar)
            service.addCharacteristic(otherChar)
            shadowOf(gatt).addDiscoverableService(service)
            shadowOf(remote).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED)
        }

        /** The radio notifies [bytes] on [c], as Android hands a notification to the GATT callback. */
        fun notify(c: BluetoothGattCharacteristic, bytes: ByteArray) {
            c.value = bytes
            shadowOf(gatt).gattCallback.onCharacteristicChanged(gatt, c, bytes)
        }

        /** The last bytes the app wrote to the radio. */
        val written: ByteArray? get() = shadowOf(gatt).latestWrittenBytes
    }

    companion object {
        val CCCD: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
        val OTHER_CHAR: UUID = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb")
    }
}
