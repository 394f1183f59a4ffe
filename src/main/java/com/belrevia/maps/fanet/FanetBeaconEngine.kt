/*
 * Sends this device's own position and name as FANET frames through a BLE GATT write, and also
 * forwards frames that are already built. arm stores the config and enables sending. pushFix and
 * onNativeFix update the fix, and each calls maybeSend. maybeSend sends a tracking frame when the
 * fix is fresh and the adaptive period has passed; otherwise it sends a name frame when the name
 * period has passed. Every write, own or relayed, goes through rawWrite, which enforces a minimum
 * gap, picks a device from ActiveGattRegistry and records the outcome in a bounded log. Private
 * helpers are reached only from the @Synchronized methods, so all state is touched under the
 * object's lock.
 */
package com.belrevia.maps.fanet

import android.bluetooth.BluetoothGattCharacteristic
import com.capacitorjs.community.plugins.bluetoothle.ActiveGattRegistry
import com.capacitorjs.community.plugins.bluetoothle.Device
import com.belrevia.maps.fanet.codec.FanetAdaptiveRate
import com.belrevia.maps.fanet.codec.FanetEncoder
import java.util.ArrayDeque

/**
 * Движок FANET-вещания: отправляет свою позицию (air/ground tracking) и имя
 * через подключённый по BLE прибор. Период позиции задаёт [FanetAdaptiveRate]
 * по числу активных соседей; имя уходит не чаще раза в [namePeriodMs].
 * Все отправки пишутся в кольцевой tx-лог.
 */
object FanetBeaconEngine {

    /**
     * Passed straight to Device.nativeWrite as the GATT write type.
     */
    private const val WRITE_TYPE = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
    /**
     * Shared by own beacons and relays. A write inside the gap is dropped, not queued: a relay at
     * t=1000 makes a beacon at t=1200 return false, and the beacon is retried on the next
     * maybeSend call.
     */
    private const val MIN_TX_GAP_MS = 250L
    /**
     * Upper bound on txLog; logTx trims the oldest entries past this size.
     */
    private const val TX_LOG_MAX = 600
    /** climb старше этого считается устаревшим и отправляется как 0. */
    private const val CLIMB_STALE_MS = 6_000L

    private data class TxLogEntry(val tMs: Long, val msg: String)

    private val txLog = ArrayDeque<TxLogEntry>(TX_LOG_MAX)

    private var armed = false
    private var selfAddr = 0
    private var name = ""
    private var namePeriodMs = FanetProtocol.NAME_PERIOD_MS
    private var air = true
    private var aircraftType = 1
    private var groundType = 0
    /**
     * A fix older than this is never broadcast, though it stays stored.
     */
    private var maxFixAgeMs = 60_000L
    private var inFlight = true
    private var batteryPct = -1
    private var charging = false
    /**
     * null means rawWrite uses the first device in ActiveGattRegistry.
     */
    private var deviceId: String? = null

    private var hasFix = false
    private var fixTimeMs = 0L
    private var lat = 0.0
    private var lon = 0.0
    private var alt = 0.0
    private var speedKmh = 0.0
    private var course = 0.0
    private var climb = 0.0
    /**
     * Set only by pushFix. Fixes from onNativeFix leave it behind, so the climb goes stale after
     * CLIMB_STALE_MS.
     */
    private var climbTimeMs = 0L
    /**
     * Starts at 0, so with wall-clock times the first eligible fix passes the period check at
     * once.
     */
    private var lastPosAtMs = 0L
    private var lastNameAtMs = 0L
    private var lastTxMs = 0L
    private var txCount = 0L
    private var lastError: String? = null

    /** Применить конфиг вещания и включить его; сразу пробует отправить. */
    @Synchronized
    fun arm(selfAddr: Int, name: String, namePeriodMs: Long, air: Boolean, aircraftType: Int,
            groundType: Int, maxFixAgeMs: Long, inFlight: Boolean, batteryPct: Int,
            charging: Boolean, deviceId: String?) {
        // Re-arming while already armed replaces the config silently; only the first arm is
        // logged.
        val wasRunning = this.armed
        this.selfAddr = selfAddr
        this.name = name
        this.namePeriodMs = namePeriodMs
        this.air = air
        this.aircraftType = aircraftType
        this.groundType = groundType
        this.maxFixAgeMs = maxFixAgeMs
        this.inFlight = inFlight
        this.batteryPct = batteryPct
        this.charging = charging
        this.deviceId = deviceId
        this.armed = true
        if (!wasRunning) {
            logTx("arm addr=${FanetProtocol.addrHex(selfAddr)} ${if (air) "air t$aircraftType" else "ground t$groundType"} \"$name\"")
        }
        // Uses the wall clock here, while the fix methods pass the fix timestamp.
        maybeSend(System.currentTimeMillis())
    }

    @Synchronized
    fun disarm() {
        if (armed) logTx("disarm")
        armed = false
    }

    /** Свежий fix вместе с вертикальной скоростью. */
    @Synchronized
    fun pushFix(lat: Double, lon: Double, alt: Double, speedKmh: Double,
                climb: Double, course: Double, tMs: Long) {
        this.lat = lat
        this.lon = lon
        this.alt = alt
        this.speedKmh = speedKmh
        this.course = course
        this.climb = climb
        this.climbTimeMs = tMs
        this.fixTimeMs = tMs
        this.hasFix = true
        // The fix's own tMs is used as "now", so its age is 0 and only the period check can hold
        // it back.
        maybeSend(tMs)
    }

    /**
     * Fix без вертикальной скорости: climb не обновляется и через
     * [CLIMB_STALE_MS] перестаёт отправляться.
     */
    @Synchronized
    fun onNativeFix(lat: Double, lon: Double, alt: Double, speedKmh: Double, course: Double, tMs: Long) {
        this.lat = lat
        this.lon = lon
        this.alt = alt
        this.speedKmh = speedKmh
        this.course = course
        this.fixTimeMs = tMs
        this.hasFix = true
        maybeSend(tMs)
    }

    /** Своя позиция, если fix не старше [maxAgeMs]; иначе null. */
    @Synchronized
    fun ownLatLon(nowMs: Long, maxAgeMs: Long): DoubleArray? {
        // fixTimeMs <= 0 is treated as no fix, even if hasFix is set.
        if (!hasFix || fixTimeMs <= 0L || nowMs - fixTimeMs > maxAgeMs) return null
        return doubleArrayOf(lat, lon)
    }

    private fun maybeSend(nowMs: Long) {
        if (!armed) return
        val n = FanetNeighborTable.activeCount(nowMs)
        // The period shrinks or grows with the number of neighbours heard recently, so status()
        // recomputes it the same way.
        val periodMs = FanetAdaptiveRate.beaconPeriodMs(n, inFlight, batteryPct, charging)
        val posEligible = hasFix && fixTimeMs > 0L &&
            (nowMs - fixTimeMs <= maxFixAgeMs) && (nowMs - lastPosAtMs >= periodMs)
        if (posEligible) {
            // Example: climb stamped at 20000 and now 27000 gives 7000 > 6000, so 0.0 is sent.
            val climbToSend = if (nowMs - climbTimeMs <= CLIMB_STALE_MS) climb else 0.0
            val frame = if (air) FanetEncoder.encodeAirTracking(selfAddr, lat, lon, alt, speedKmh, climbToSend, course, aircraftType)
                        else FanetEncoder.encodeGroundTracking(selfAddr, lat, lon, groundType)
            val info = (if (air) "✈t$aircraftType" else "⏚t$groundType ${fmt(lat)},${fmt(lon)}") + " per=${periodMs}ms n=$n"
            // Timestamps advance only on success, so a gated or failed write is retried on the
            // next call.
            if (tx(frame, info)) lastPosAtMs = nowMs
            return // позиция в приоритете: имя в этом вызове не шлём
        }
        // Reached only when position was not eligible. An empty name disables name frames.
        if (name.isNotEmpty() && nowMs - lastNameAtMs >= namePeriodMs)
            if (tx(FanetEncoder.encodeNameFrame(selfAddr, name), "№\"$name\"")) lastNameAtMs = nowMs
    }

    private fun tx(frame: ByteArray, info: String): Boolean = rawWrite(frame, info, isRelay = false)

    /**
     * Переслать готовый FANET-кадр через подключённый прибор. Тот же
     * [MIN_TX_GAP_MS]-гейт, txCount не увеличивает. true — кадр ушёл.
     */
    @Synchronized
    fun relayWrite(frame: ByteArray, info: String): Boolean = rawWrite(frame, info, isRelay = true)

    private fun rawWrite(frame: ByteArray, info: String, isRelay: Boolean): Boolean {
        val now = System.currentTimeMillis()
        // Gated on the wall clock, even when maybeSend was driven by a fix timestamp.
        if (now - lastTxMs < MIN_TX_GAP_MS) return false // не ставим очередь GATT c Δ<250мс
        val pfx = if (isRelay) "↻" else "tx"
        // The elvis covers the let result too, so an unknown deviceId also falls back to the first
        // registered device.
        val device: Device? = deviceId?.let { ActiveGattRegistry.byId(it) }
            ?: ActiveGattRegistry.firstConnected()
        // lastTxMs is left unchanged here, so the next attempt is not gated.
        if (device == null) {
            lastError = "нет подключённого прибора"
            logTx("$pfx СБОЙ ($info): нет подключённого прибора")
            return false
        }
        // Set before the write, so a failed write still blocks writes for MIN_TX_GAP_MS.
        lastTxMs = now
        // nativeWrite returns null on success or an error string; an exception is turned into a
        // string of the same kind.
        val err = try {
            device.nativeWrite(FanetProtocol.FANET_SERVICE, FanetProtocol.FANET_CHAR, frame, WRITE_TYPE)
        } catch (e: Exception) {
            "исключение ${e.javaClass.simpleName}: ${e.message}"
        }
        if (err != null) {
            lastError = err
            logTx("$pfx СБОЙ ($info): $err")
            return false
        }
        // Relays do not count, so txCount reflects only own frames that were written.
        if (!isRelay) txCount++
        lastError = null
        logTx("$pfx $info")
        return true
    }

    private fun logTx(msg: String) {
        val now = System.currentTimeMillis()
        txLog.addLast(TxLogEntry(now, msg))
        // Drops the oldest entries first, keeping at most TX_LOG_MAX.
        while (txLog.size > TX_LOG_MAX) txLog.removeFirst()
    }

    /** Записи tx-лога новее [sinceTsMs]. */
    @Synchronized
    fun drainTxLog(sinceTsMs: Long): List<Pair<Long, String>> =
        txLog.filter { it.tMs > sinceTsMs }.map { it.tMs to it.msg }

    /** Снимок состояния для диагностики. */
    @Synchronized
    fun status(): Map<String, Any?> {
        val now = System.currentTimeMillis()
        val n = FanetNeighborTable.activeCount(now)
        return mapOf(
            "armed" to armed,
            "hasFix" to hasFix,
            "fixAgeMs" to if (fixTimeMs > 0L) now - fixTimeMs else -1L,
            "txCount" to txCount,
            "neighbors" to n,
            "periodMs" to FanetAdaptiveRate.beaconPeriodMs(n, inFlight, batteryPct, charging),
            "lastPosAtMs" to lastPosAtMs,
            "lastNameAtMs" to lastNameAtMs,
            "lastError" to lastError,
            "deviceId" to deviceId,
            "selfAddr" to selfAddr,
        )
    }

    /** Только для unit-тестов: сброс состояния. */
    @Synchronized
    fun resetForTest() {
        // Config fields, alt, speed and climb keep their values; only runtime state and the log
        // are cleared.
        armed = false
        hasFix = false
        fixTimeMs = 0L
        lat = 0.0
        lon = 0.0
        lastPosAtMs = 0L
        lastNameAtMs = 0L
        lastTxMs = 0L
        txCount = 0L
        lastError = null
        txLog.clear()
    }

    private fun fmt(v: Double): String = "%.4f".format(v)
}
