package com.belrevia.maps.fanet

import android.util.Base64
import java.util.ArrayDeque

/**
 * Кольцевой буфер сырых BLE NOTIFY-пакетов.
 *
 * Каждый Notify сохраняется КАК ЕСТЬ — как raw-bytes фрейма, base64-encoded,
 * плюс device/service/char-метаданные.
 *
 * Ёмкость — 8000 кадров; самые старые вытесняются.
 */
object RxFrameBuffer {
    data class Frame(
        val deviceId: String,
        val serviceUuid: String,
        val charUuid: String,
        val bytesBase64: String,
        val tMs: Long,
    )

    private const val MAX_FRAMES = 8000
    /**
     * 1024 is only the starting capacity. The real limit is MAX_FRAMES.
     */
    private val deque = ArrayDeque<Frame>(1024)

    @Synchronized
    fun add(deviceId: String, serviceUuid: String, charUuid: String, value: ByteArray, tMs: Long) {
        deque.addLast(
            Frame(
                deviceId, serviceUuid, charUuid,
                Base64.encodeToString(value, Base64.NO_WRAP),
                tMs,
            ),
        )
        // Eviction happens after insertion, so the size never exceeds 8000 outside this method.
        // Each add drops at most one frame.
        while (deque.size > MAX_FRAMES) deque.removeFirst()
    }

    /** Возвращает все кадры с `tMs > sinceTsMs`, не удаляя их.  Безопасно для многопоточного использования. */
    @Synchronized
    fun drainSince(sinceTsMs: Long): List<Frame> =
        deque.filter { it.tMs > sinceTsMs }

    @Synchronized
    fun clear() = deque.clear()

    @Synchronized
    fun size(): Int = deque.size
}
