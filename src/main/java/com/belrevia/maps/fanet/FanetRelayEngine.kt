package com.belrevia.maps.fanet

import com.belrevia.maps.fanet.codec.FanetDecoder
import java.util.HashMap
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Автоматическая ретрансляция AIR/GROUND-кадров.
 *
 * Гейт перед ретрансляцией:
 *  A. activeNeighbors ≤ maxNeighbors.
 *  B. Собственная позиция известна и dist(ownFix, sender) ≥ minRelayKm.
 *  C. С момента своей последней ретрансляции прошло ≥ minIntervalMs.
 *  D. Не дубль: этот addr не ретранслировался в окне RELAY_DEDUP_WINDOW_MS.
 *
 * Ретранслируемый кадр — копия исходного с установленным forward-битом.
 */
object FanetRelayEngine {

    // Состояние защищено монитором объекта через @Synchronized.
    private var enabled = false
    private var selfAddr = 0
    private var minRelayKm = FanetProtocol.RELAY_MIN_KM
    private var maxNeighbors = FanetProtocol.RELAY_MAX_NEIGHBORS
    private var minIntervalMs = FanetProtocol.RELAY_MIN_INTERVAL_MS

    private var lastRelayMs = 0L
    private var relayed = 0L
    private var lastSkip: String? = null

    /** addr отправителя → ms последней ретрансляции.  Дедуп окна. */
    private val seen = HashMap<Int, Long>()

    /** Вооружить политику ретрансляции. */
    @Synchronized
    fun arm(enabled: Boolean, selfAddr: Int, minRelayKm: Double, maxNeighbors: Int, minIntervalMs: Long) {
        this.enabled = enabled
        this.selfAddr = selfAddr
        this.minRelayKm = minRelayKm
        this.maxNeighbors = maxNeighbors
        this.minIntervalMs = minIntervalMs
    }

    @Synchronized
    fun disarm() { enabled = false }

    /** FANET-кадр: решить и, при прохождении гейта, ретранслировать. */
    @Synchronized
    fun onFanetFrame(bytes: ByteArray, nowMs: Long) {
        if (!enabled) return
        when (val d = decide(bytes, nowMs)) {
            is Decision.Skip  -> lastSkip = d.reason
            is Decision.Relay -> if (FanetBeaconEngine.relayWrite(d.frame, d.info)) {
                lastRelayMs = nowMs
                seen[d.addr] = nowMs
                relayed++
                lastSkip = null
            }
            null -> { /* кадр не подлежит ретрансляции */ }
        }
    }

    sealed interface Decision {
        data class Relay(val frame: ByteArray, val info: String, val addr: Int) : Decision
        data class Skip(val reason: String) : Decision
    }

    /**
     * Решение по одному кадру (без побочных эффектов GATT).
     * Зависит от состояния: `selfAddr`, `seen`, порогов, `lastRelayMs`,
     * NeighborTable, последней известной собственной позиции.
     * Из `seen` удаляются устаревшие записи; `seen`, `lastRelayMs` и счётчик `relayed`
     * обновляет `onFanetFrame` после успешной записи.
     */
    fun decide(bytes: ByteArray, nowMs: Long): Decision? {
        val h = FanetDecoder.decodeHeader(bytes) ?: return null
        if (h.type != FanetProtocol.TYPE_AIR && h.type != FanetProtocol.TYPE_GROUND) return null
        // Our own frames, heard back over the air, would otherwise be relayed back into the air.
        if (h.addr == selfAddr) return null               // это наш собственный эфирный эхо
        if (h.forward) return null                        // уже проксировано — не ретранслировать повторно
        // The congestion check runs before position decoding, so a busy channel is reported as a
        // skip even for frames with no position.
        val n = FanetNeighborTable.activeCount(nowMs)
        if (n > maxNeighbors) return Decision.Skip("конгестия n=$n")
        val rx = FanetDecoder.decodeLatLon(bytes) ?: return null   // позиция отправителя неизвестна — ничего не ретранслировать
        val me = FanetBeaconEngine.ownLatLon(nowMs, FanetProtocol.FIX_MAX_AGE_MS)
        if (me == null) return Decision.Skip("нет своей позиции")
        val dKm = haversineKm(me[0], me[1], rx.lat, rx.lon)
        if (dKm < minRelayKm) return Decision.Skip("близко ${fmt1(dKm)}км")
        // Throttle and dedup are checked last. lastRelayMs and seen change only after relayWrite
        // succeeds, so a failed write does not block the next attempt.
        if (nowMs - lastRelayMs < minIntervalMs) return Decision.Skip("throttle")
        purgeSeen(nowMs)
        val last = seen[h.addr]
        // The boundary is inclusive. With a 10000 ms window, a relay at 0 blocks the same addr up
        // to 10000, and 10001 passes. purgeSeen uses > for the same edge.
        if (last != null && nowMs - last <= FanetProtocol.RELAY_DEDUP_WINDOW_MS) return Decision.Skip("дубль")
        // The copy leaves the caller's array untouched, and setting bit 0x40 of byte 0 marks the
        // frame as forwarded. A relay that receives it then returns null at the forward check, so
        // a frame is forwarded at most once.
        val forwarded = bytes.copyOf().also { it[0] = (it[0].toInt() or 0x40).toByte() }   // forward-бит 0x40
        val marker = ((if (h.type == FanetProtocol.TYPE_AIR) "✈" else "⏚") + FanetProtocol.addrHex(h.addr)
            + " ${fmt1(dKm)}км n=$n")
        return Decision.Relay(forwarded, marker, h.addr)
    }

    private fun purgeSeen(nowMs: Long) {
        val it = seen.values.iterator()
        while (it.hasNext()) if (nowMs - it.next() > FanetProtocol.RELAY_DEDUP_WINDOW_MS) it.remove()
    }

    private fun haversineKm(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        val r = 6371.0
        val dLat = Math.toRadians(lat2 - lat1)
        val dLon = Math.toRadians(lon2 - lon1)
        val a = sin(dLat / 2) * sin(dLat / 2) +
                cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) *
                sin(dLon / 2) * sin(dLon / 2)
        // atan2 form of haversine on a sphere of radius 6371 km. One degree of latitude gives
        // about 111.2 km.
        return r * 2 * atan2(sqrt(a), sqrt(1 - a))
    }

    @Synchronized
    fun status(): Map<String, Any?> = mapOf(
        "relayEnabled" to enabled,
        "relayed" to relayed,
        "relayMinKm" to minRelayKm,
        "relayMaxNeighbors" to maxNeighbors,
        "relayLastSkip" to lastSkip
    )

    /** Только для тестов.  Обнуляет состояние между тест-методами. */
    @Synchronized
    fun resetForTest() {
        // The arm() thresholds and selfAddr are not reset here, so tests that depend on them must
        // call arm().
        enabled = false; lastRelayMs = 0; relayed = 0; lastSkip = null
        seen.clear()
    }

    private fun fmt1(v: Double) = String.format("%.1f", v)
}
