package com.belrevia.maps.fanet.codec

/**
 * A subset of the FANET decoder: header parse (type / forward / address) and the
 * 24-bit signed lat/lon descaler on the payload that follows the 4-byte header.
 */
object FanetDecoder {
    internal const val LAT_COEF = 93206.75
    internal const val LON_COEF = 46603.375

    /** Parsed FANET header. */
    data class Header(val type: Int, val forward: Boolean, val addr: Int) // addr = 24-bit manufacturer:device id

    /** Header parse from the first 4 bytes, or null if the buffer is too short. */
    fun decodeHeader(bytes: ByteArray): Header? {
        if (bytes.size < 4) return null
        /**
         * The low 6 bits are the type and bit 6 is the forward flag. Bit 7 is ignored.
         */
        val type = bytes[0].toUnsignedInt() and 0x3F
        val forward = ((bytes[0].toUnsignedInt() shr 6) and 1) == 1
        /**
         * Byte 1 is the high byte, then byte 3, then byte 2 as the low byte, not a plain
         * little-endian read.
         */
        val addr = (bytes[1].toUnsignedInt() shl 16) or ((bytes[2].toUnsignedInt()) or (bytes[3].toUnsignedInt() shl 8))
        return Header(type, forward, addr)
    }

    data class LatLon(val lat: Double, val lon: Double)

    /** 24-bit signed LE lat/lon descale, or null if the buffer is too short. */
    fun decodeLatLon(bytes: ByteArray): LatLon? {
        /**
         * Lat sits at offsets 4..6 and lon at 7..9, so 10 bytes are needed.
         */
        if (bytes.size < 10) return null
        return LatLon(int24LE(bytes, 4) / LAT_COEF, int24LE(bytes, 7) / LON_COEF)
    }

    private fun Byte.toUnsignedInt(): Int = toInt() and 0xFF

    private fun int24LE(b: ByteArray, off: Int): Int {
        var v = b[off].toUnsignedInt() or (b[off + 1].toUnsignedInt() shl 8) or (b[off + 2].toUnsignedInt() shl 16)
        // 0xFFFFFF becomes -1, so southern and western coordinates come out negative.
        if ((v and 0x800000) != 0) v = v or 0xFF000000.toInt() // sign-extend the 24-bit (coord is signed)
        return v
    }
}
