package com.belrevia.maps.fanet.codec

import com.belrevia.maps.fanet.FanetProtocol
import kotlin.math.roundToInt

/**
 * The FANET encoder for what the beacon sends: air tracking (type 1), ground tracking (type 7)
 * and name (type 2) frames, in the layout that [FanetDecoder] reads. Values that don't fit a field
 * are clamped to it.
 */
object FanetEncoder {
    private const val AIR_TRACKING_SIZE = 15
    private const val GROUND_TRACKING_SIZE = 11
    private const val ONLINE_TRACKING_AIR = 0x8000
    private const val ONLINE_TRACKING_GROUND = 0x01

    fun encodeAirTracking(addr: Int, lat: Double, lon: Double, altM: Double, speedKmh: Double,
                          climb: Double, course: Double, aircraftType: Int): ByteArray {
        val b = header(FanetProtocol.TYPE_AIR, addr, AIR_TRACKING_SIZE)
        putLatLon(b, lat, lon)
        /**
         * Altitude in m in bits 0-10; past 2047 m bit 11 switches to 4 m steps.
         */
        val alt = scaled(altM, 1.0, 4, 0, 0x7FF, 0x800)
        val info = alt or (aircraftType.coerceIn(0, 7) shl 12) or ONLINE_TRACKING_AIR
        b[10] = info.toByte()
        b[11] = (info shr 8).toByte()
        // Speed in 0.5 km/h, climb in 0.1 m/s as signed 7 bits; bit 7 set means 5x steps.
        b[12] = scaled(speedKmh, 2.0, 5, 0, 0x7F, 0x80).toByte()
        b[13] = scaled(climb, 10.0, 5, -64, 63, 0x80).toByte()
        // 256 steps for 360 degrees; a heading wraps around rather than clamps.
        b[14] = (course * 256.0 / 360.0).roundToInt().toByte()
        return b
    }

    fun encodeGroundTracking(addr: Int, lat: Double, lon: Double, groundType: Int): ByteArray {
        val b = header(FanetProtocol.TYPE_GROUND, addr, GROUND_TRACKING_SIZE)
        putLatLon(b, lat, lon)
        b[10] = ((groundType.coerceIn(0, 15) shl 4) or ONLINE_TRACKING_GROUND).toByte()
        return b
    }

    fun encodeNameFrame(addr: Int, name: String): ByteArray {
        val utf8 = name.toByteArray(Charsets.UTF_8)
        val b = header(FanetProtocol.TYPE_NAME, addr, 4 + utf8.size)
        utf8.copyInto(b, 4)
        return b
    }

    /**
     * Type in bits 0-5 with the forward and extended-header bits clear; byte 1 is the high address
     * byte, bytes 2-3 the low 16 bits little-endian, as [FanetDecoder.decodeHeader] reads them.
     */
    private fun header(type: Int, addr: Int, size: Int): ByteArray {
        val b = ByteArray(size)
        b[0] = (type and 0x3F).toByte()
        b[1] = (addr shr 16).toByte()
        b[2] = addr.toByte()
        b[3] = (addr shr 8).toByte()
        return b
    }

    private fun putLatLon(b: ByteArray, lat: Double, lon: Double) {
        putInt24LE(b, 4, lat * FanetDecoder.LAT_COEF)
        putInt24LE(b, 7, lon * FanetDecoder.LON_COEF)
    }

    private fun putInt24LE(b: ByteArray, off: Int, v: Double) {
        val i = v.roundToInt().coerceIn(-0x800000, 0x7FFFFF)
        b[off] = i.toByte()
        b[off + 1] = (i shr 8).toByte()
        b[off + 2] = (i shr 16).toByte()
    }

    /**
     * [v] in units of 1/[perUnit], kept in [min]..[max]; when it doesn't fit, it goes in steps
     * [factor] times coarser with [scaleBit] set. Negative values keep their two's complement in
     * the field's bits.
     */
    private fun scaled(v: Double, perUnit: Double, factor: Int, min: Int, max: Int, scaleBit: Int): Int {
        val fine = (v * perUnit).roundToInt().coerceIn(min * factor, max * factor)
        if (fine in min..max) return fine and (scaleBit - 1)
        return ((fine.toDouble() / factor).roundToInt() and (scaleBit - 1)) or scaleBit
    }
}
