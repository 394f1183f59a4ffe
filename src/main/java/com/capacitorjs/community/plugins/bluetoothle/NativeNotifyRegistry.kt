package com.capacitorjs.community.plugins.bluetoothle

/**
 * Реестр единственного listener'а нативных notify.
 */
object NativeNotifyRegistry {
    fun interface Listener {
        fun onNotify(deviceId: String, serviceUuid: String, charUuid: String, value: ByteArray, tMs: Long)
    }

    /**
     * Volatile so that a listener set on one thread is seen by dispatch on another without
     * locking.
     */
    @Volatile
    private var listener: Listener? = null

    /**
     * Only one listener exists; setting a new one replaces the old, and null stops delivery.
     */
    fun setListener(l: Listener?) { listener = l }

    /** Передать notify текущему listener'у, если он установлен. */
    fun dispatch(deviceId: String, serviceUuid: String, charUuid: String, value: ByteArray, tMs: Long) {
        // The field is read once per call, so a concurrent setListener(null) cannot cause an NPE
        // here; with no listener the notify is dropped.
        listener?.onNotify(deviceId, serviceUuid, charUuid, value, tMs)
    }
}
