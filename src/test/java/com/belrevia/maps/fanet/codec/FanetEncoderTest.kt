/*
 * Checks the encoder's byte layout field by field, by reading raw bytes and decoding with
 * FanetDecoder, with values traced through scaling and clamping.
 */
package com.belrevia.maps.fanet.codec

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test

class FanetEncoderTest {

    /**
     * Unsigned byte read, and a little-endian 16-bit read built from it.
     */
    private fun u8(f: ByteArray, i: Int) = f[i].toInt() and 0xFF
    private fun u16(f: ByteArray, i: Int) = u8(f, i) or (u8(f, i + 1) shl 8)

    @Test
    fun airTrackingLayoutWithNegativeCoordinates() {
        val f = FanetEncoder.encodeAirTracking(0x12ABCD, -45.25, -120.5, 1000.0, 40.0, -2.5, 270.0, 3)
        assertEquals(15, f.size)
        assertEquals(0x01, u8(f, 0))
        assertEquals(FanetDecoder.Header(1, false, 0x12ABCD), FanetDecoder.decodeHeader(f))
        val pos = FanetDecoder.decodeLatLon(f)!!
        assertEquals(-45.25, pos.lat, 1e-5)
        assertEquals(-120.5, pos.lon, 1e-5)
        // 1000 m fits 11 bits unscaled; type 3 sits at bit 12 and the online flag at bit 15.
        assertEquals(0x8000 or (3 shl 12) or 1000, u16(f, 10))
        // 40 km/h in 0.5 km/h steps is 80. Climb -2.5 m/s becomes -25, kept as its low 7 bits.
        // 270° gives 270·256/360 = 192.
        assertEquals(80, u8(f, 12))
        assertEquals(-25 and 0x7F, u8(f, 13))
        assertEquals(192, u8(f, 14))
    }

    @Test
    fun scaleBitsTakeCoarserStepsAndValuesClampToTheField() {
        fun air(alt: Double, speed: Double, climb: Double, type: Int = 1) =
            FanetEncoder.encodeAirTracking(1, 95.0, 181.0, alt, speed, climb, 360.0, type)
        var f = air(3000.0, 100.0, 10.0)
        // 3000 m exceeds 2047, so it is stored in 4 m steps as 750 with bit 11 set. Speed 200
        // exceeds 127 and becomes 40 with 0x80, climb 100 exceeds 63 and becomes 20, and 360°
        // wraps to 0.
        assertEquals(0x800 or 750, u16(f, 10) and 0xFFF)
        assertEquals(0x80 or 40, u8(f, 12))
        assertEquals(0x80 or 20, u8(f, 13))
        assertEquals(0, u8(f, 14))
        f = air(20_000.0, 1000.0, -50.0, type = 9)
        // 20 000 m clamps to 2047 coarse steps with the scale bit, and type 9 clamps to 7. Speed
        // 2000 clamps to 635, which is 127 coarse. Climb -500 clamps to -320, which is -64 coarse.
        assertEquals(0x8000 or (7 shl 12) or 0xFFF, u16(f, 10))
        assertEquals(0xFF, u8(f, 12))
        assertEquals(0x80 or 0x40, u8(f, 13))
        assertEquals(0x7FFFFF, u16(f, 4) or (u8(f, 6) shl 16))
        assertEquals(0x7FFFFF, u16(f, 7) or (u8(f, 9) shl 16))
        // A negative altitude clamps to 0.
        assertEquals(0, u16(air(-50.0, 0.0, 0.0), 10) and 0xFFF)
    }

    @Test
    fun groundTrackingAndNameFrames() {
        val g = FanetEncoder.encodeGroundTracking(0x0A0102, 47.0, 11.0, 20)
        assertEquals(11, g.size)
        assertEquals(FanetDecoder.Header(7, false, 0x0A0102), FanetDecoder.decodeHeader(g))
        assertEquals(47.0, FanetDecoder.decodeLatLon(g)!!.lat, 1e-5)
        // Type 20 clamps to 15 in the high nibble, with the online bit: 0xF1.
        assertEquals(0xF1, u8(g, 10))

        val n = FanetEncoder.encodeNameFrame(0x0A0102, "Zoë")
        assertEquals(FanetDecoder.Header(2, false, 0x0A0102), FanetDecoder.decodeHeader(n))
        assertArrayEquals("Zoë".toByteArray(), n.copyOfRange(4, n.size))
    }
}
