// Replaces the BLE plugin's Device, the GATT client (the served plugin's class lacks the members this
// app calls): only those members, over android.bluetooth.
package com.capacitorjs.community.plugins.bluetoothle

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.Context
import java.util.ArrayDeque
import java.util.UUID

/**
 * GATT-клиент прибора по BLE-адресу [id]. Подключившись, регистрируется в [ActiveGattRegistry],
 * включает notify у всех характеристик, которые его умеют, и передаёт каждый notify в
 * [NativeNotifyRegistry]; при разрыве снимается с учёта и закрывает GATT.
 */
class Device(context: Context, val id: String) {

    @Volatile
    private var connected = false

    /** Android allows one descriptor write at a time: the next one goes out in onDescriptorWrite. */
    private val pendingDescriptors = ArrayDeque<BluetoothGattDescriptor>()

    private val callback = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                connected = true
                ActiveGattRegistry.add(this@Device)
                gatt.discoverServices()
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                connected = false
                ActiveGattRegistry.remove(this@Device)
                gatt.close()
            }
        }

        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
            for (service in gatt.services) for (c in service.characteristics) {
                if (c.properties and BluetoothGattCharacteristic.PROPERTY_NOTIFY == 0) continue
                gatt.setCharacteristicNotification(c, true)
                c.getDescriptor(CCCD)?.let { pendingDescriptors.add(it) }
            }
            writeNextDescriptor(gatt)
        }

        override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
            writeNextDescriptor(gatt)
        }

        @Deprecated("Still the one called before Android 13")
        override fun onCharacteristicChanged(gatt: BluetoothGatt, c: BluetoothGattCharacteristic) {
            NativeNotifyRegistry.dispatch(id, c.service.uuid.toString(), c.uuid.toString(), c.value, System.currentTimeMillis())
        }
    }

    private val gatt: BluetoothGatt =
        (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
            .getRemoteDevice(id).connectGatt(context, false, callback)

    private fun writeNextDescriptor(gatt: BluetoothGatt) {
        val d = pendingDescriptors.poll() ?: return
        d.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
        gatt.writeDescriptor(d)
    }

    /** Записать [value] в характеристику. null — успех, иначе текст ошибки. */
    fun nativeWrite(serviceUuid: UUID, charUuid: UUID, value: ByteArray, writeType: Int): String? {
        if (!connected) return "прибор не подключён"
        val service = gatt.getService(serviceUuid) ?: return "нет сервиса $serviceUuid"
        val c = service.getCharacteristic(charUuid) ?: return "нет характеристики $charUuid"
        c.writeType = writeType
        c.value = value
        return if (gatt.writeCharacteristic(c)) null else "запись отклонена"
    }

    /** Разорвать соединение и закрыть GATT сразу. */
    fun forceClose() {
        connected = false
        gatt.disconnect()
        gatt.close()
    }

    private companion object {
        /** Client Characteristic Configuration descriptor, which switches notify on. */
        val CCCD: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
    }
}
