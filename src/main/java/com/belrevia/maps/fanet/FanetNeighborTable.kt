/*
 * Keeps a per-address record of FANET senders heard on received frames, each with its last-heard
 * time and an airground flag. onFanetFrame creates or refreshes records according to the frame
 * type, and activeCount both counts recent airground neighbours and removes expired records. All
 * public methods are synchronized on the object, so the map is never accessed concurrently.
 */
package com.belrevia.maps.fanet

import com.belrevia.maps.fanet.codec.FanetDecoder

/**
 * FanetNeighborTable — счётчик живых FANET-соседей по rx-кадрам.
 *
 *   - записи без обновлений дольше 2 h удаляются;
 *   - активными считаются airground-соседи, обновлённые за последние 90 s.
 */
object FanetNeighborTable {

    private val entries = HashMap<Int, Entry>()  // addr -> entry

    private data class Entry(
        var lastUpdateMs: Long,
        var airground: Boolean,
    )

    /**
     * Учитывает rx-кадр. Кадры с неразобранным заголовком игнорируются.
     */
    @Synchronized
    fun onFanetFrame(bytes: ByteArray, nowMs: Long) {
        // A frame whose header cannot be decoded is ignored.
        val h = FanetDecoder.decodeHeader(bytes) ?: return
        when (h.type) {
            FanetProtocol.TYPE_AIR -> {
                // Air frames under 15 bytes and ground frames under 11 bytes are ignored, so
                // frames too short for their type never create or refresh an entry.
                if (bytes.size < 15) return
                put(h.addr, airground = true, nowMs = nowMs)
            }
            FanetProtocol.TYPE_SERVICE -> {
                // Service and thermal frames mark the sender as non-airground. Since put
                // overwrites the flag, a neighbour last heard through one of these stops being
                // counted as active even if it sent air frames earlier.
                put(h.addr, airground = false, nowMs = nowMs)
            }
            FanetProtocol.TYPE_THERMAL -> {
                put(h.addr, airground = false, nowMs = nowMs)
            }
            FanetProtocol.TYPE_NAME -> {
                // Только обновляем время уже известного соседа.
                touch(h.addr, nowMs)
            }
            FanetProtocol.TYPE_GROUND -> {
                if (bytes.size < 11) return
                put(h.addr, airground = true, nowMs = nowMs)
            }
            else -> return
        }
    }

    /**
     * The last frame type received decides the airground flag.
     */
    private fun put(addr: Int, airground: Boolean, nowMs: Long) {
        val e = entries[addr]
        if (e != null) {
            e.lastUpdateMs = nowMs
            e.airground = airground
        } else {
            entries[addr] = Entry(lastUpdateMs = nowMs, airground = airground)
        }
    }

    private fun touch(addr: Int, nowMs: Long) {
        entries[addr]?.let { e ->
            if (e.lastUpdateMs < nowMs) e.lastUpdateMs = nowMs
        }
    }

    /**
     * Число airground-соседей, обновлённых за последние 90 s;
     * попутно удаляет записи старше 2 h.
     */
    @Synchronized
    fun activeCount(nowMs: Long): Int {
        var count = 0
        val it = entries.values.iterator()
        while (it.hasNext()) {
            val e = it.next()
            // Both comparisons use the age nowMs − lastUpdateMs. An entry exactly at
            // NEIGHBOR_TTL_MS is kept, and one exactly at NEIGHBOR_ACTIVE_WINDOW_MS still counts,
            // because the first test is strict and the second is inclusive.
            if (nowMs - e.lastUpdateMs > FanetProtocol.NEIGHBOR_TTL_MS) {
                it.remove()
            } else if (e.airground && nowMs - e.lastUpdateMs <= FanetProtocol.NEIGHBOR_ACTIVE_WINDOW_MS) {
                count++
            }
        }
        return count
    }

    @Synchronized
    fun clear() { entries.clear() }

    @Synchronized
    fun size(): Int = entries.size
}
