/*
 * JUnit builds a new instance for each test, so each test gets its own AppHarness. Tests arm the
 * beacon with or without simulated radios, then read beaconStatus, the tx log and the radio's last
 * written bytes, or fill RxFrameBuffer directly.
 */
package com.belrevia.maps

import android.bluetooth.BluetoothGattDescriptor
import com.belrevia.maps.fanet.FanetBeaconEngine
import com.belrevia.maps.fanet.RxFrameBuffer
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The beacon engine's write rules and the receive buffer's bounds, under Android. */
@RunWith(RobolectricTestRunner::class)
class BeaconRulesTest {

    private val app = AppHarness()

    @Test
    fun withoutRadioTheSendFailsAndIsLogged() {
        app.armBeacon(0x0B0010)
        val status = app.call("beaconStatus").data!!
        assertEquals("нет подключённого прибора", status.getString("lastError"))
        assertEquals(0, status.getInt("txCount"))
        val log = app.call("drainTxLog").data!!.getJSONArray("entries")
        // Entry 1 is the failed send of the name frame, logged with the same text as lastError.
        assertEquals("tx СБОЙ (№\"Anna\"): нет подключённого прибора", log.getJSONObject(1).getString("msg"))
    }

    @Test
    fun beaconGoesToTheChosenRadioAndClimbGoesStaleSixSecondsAfterPushFix() {
        val first = app.Radio("F4:12:FA:00:00:01")
        val chosen = app.Radio("F4:12:FA:00:00:02")
        app.armBeacon(0x0B0011, "deviceId" to chosen.address)
        app.waitTxGap()
        val t = app.now()
        FanetBeaconEngine.pushFix(46.0, 8.0, 1000.0, 20.0, 2.0, 0.0, t)
        // Byte 13 holds climb in 0.1 m/s, so 2.0 m/s gives 20. Only the chosen radio got the
        // frame; the first radio saw only its notify-enable descriptor write.
        assertEquals(20, chosen.written!![13].toInt())
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, first.written)

        app.waitTxGap()
        FanetBeaconEngine.onNativeFix(46.1, 8.0, 1000.0, 20.0, 0.0, t + 7_000)
        // The native fix comes 7 s after pushFix, past the 6 s limit, so the old 2.0 m/s climb is
        // not reused.
        assertEquals(0, chosen.written!![13].toInt())
    }

    @Test
    fun receiveBufferKeepsTheNewest8000AndDrainsOnlyNewerFrames() {
        for (t in 1L..8001L) RxFrameBuffer.add("d", "s", "c", byteArrayOf(1), t)
        assertEquals(8000, RxFrameBuffer.size())
        // The 8001st add drops the oldest frame, t=1. drainSince returns only frames newer than
        // its argument and leaves the older ones, as the later drainSince(0) starting at t=2
        // shows.
        assertEquals(listOf(8001L), RxFrameBuffer.drainSince(8000).map { it.tMs })
        assertEquals(2L, RxFrameBuffer.drainSince(0).first().tMs)
    }
}
