/*
 * Each test gets a fresh AppHarness and one connected Radio. The radio's notifications go through
 * the app's GATT client into the receive buffer, the neighbour table and the relay, and the
 * beacon's frames come back out as the radio's last written bytes. Most outgoing frames are
 * checked by decoding them with FanetDecoder. Tests that send twice call waitTxGap first, so the
 * beacon engine's 250 ms gap between writes does not hold back the second frame. A write that did
 * not happen shows up as the same array object as before.
 */
package com.belrevia.maps

import android.Manifest
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.util.Base64
import com.belrevia.maps.fanet.FanetProtocol
import com.belrevia.maps.fanet.RxFrameBuffer
import com.belrevia.maps.fanet.codec.FanetDecoder
import com.belrevia.maps.fanet.codec.FanetEncoder
import com.capacitorjs.community.plugins.bluetoothle.NativeNotifyRegistry
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Receive, beacon, native location and relay, with Robolectric's Bluetooth shadows as the radio. */
@RunWith(RobolectricTestRunner::class)
class RadioJobsTest {

    private val app = AppHarness()
    /**
     * Constructing the Radio connects it at once, so its FANET characteristic can notify and take
     * writes from the start.
     */
    private val radio = app.Radio()

    private fun status() = app.call("beaconStatus").data!!

    /**
     * The 1e-4 degree tolerance covers the 24-bit rounding of coordinates in the frame.
     */
    private fun assertAirFrame(frame: ByteArray?, addr: Int, lat: Double, lon: Double) {
        val h = FanetDecoder.decodeHeader(frame!!)!!
        assertEquals(FanetProtocol.TYPE_AIR, h.type)
        assertEquals(addr, h.addr)
        val pos = FanetDecoder.decodeLatLon(frame)!!
        assertEquals(lat, pos.lat, 1e-4)
        assertEquals(lon, pos.lon, 1e-4)
    }

    @Test
    fun fanetNotificationsAreBufferedAndCountedAsNeighbours() {
        val frame = FanetEncoder.encodeAirTracking(0x0A1234, 46.0, 8.0, 1200.0, 30.0, 1.0, 90.0, 1)
        radio.notify(radio.fanetChar, frame)

        assertEquals(1, app.call("bufferSize").data!!.getInt("size"))
        val got = app.call("drainBuffer").data!!.getJSONArray("frames").getJSONObject(0)
        assertEquals(radio.address, got.getString("deviceId"))
        assertEquals(FanetProtocol.FANET_CHAR_UUID, got.getString("charUuid"))
        assertArrayEquals(frame, Base64.decode(got.getString("bytesBase64"), Base64.NO_WRAP))
        // The buffered frame also counts as one neighbour, so buffering and the neighbour table
        // are fed from the same notify.
        assertEquals(1, status().getInt("neighbors"))

        app.call("clearBuffer")
        assertEquals(0, app.call("bufferSize").data!!.getInt("size"))
    }

    @Test
    fun otherCharacteristicsAreBufferedAtMostOnceASecondEach() {
        // The three notifies come within one second on the same non-FANET characteristic, so only
        // the first is buffered.
        repeat(3) { radio.notify(radio.otherChar, byteArrayOf(87)) }
        assertEquals(1, RxFrameBuffer.size())

        RxFrameBuffer.clear()
        // Traced by timestamp: 10 000 is kept. 10 400 comes 400 ms later and is dropped. 11 000 is
        // a full second after the last kept frame and is kept. 10 500 is older than that and is
        // dropped.
        for (t in longArrayOf(10_000, 10_400, 11_000, 10_500)) NativeNotifyRegistry.dispatch("d", "s", "c", byteArrayOf(1), t)
        assertEquals(listOf(10_000L, 11_000L), RxFrameBuffer.drainSince(0).map { it.tMs })
    }

    @Test
    fun armedBeaconSendsNameThenPositionUntilDisarmed() {
        // Only selfAddr is given, so arming is rejected for missing values.
        assertTrue(app.call("armBeacon", "selfAddr" to 1).error != null)

        // namePeriodMs 0 sends the name frame at arming; its payload after the 4-byte header is
        // the name in UTF-8.
        assertNotNull(app.armBeacon(0x0B0001, "namePeriodMs" to 0.0).data)
        val name = radio.written!!
        assertEquals(FanetProtocol.TYPE_NAME, FanetDecoder.decodeHeader(name)!!.type)
        assertEquals("Anna", String(name, 4, name.size - 4))

        app.waitTxGap()
        app.call("pushFix", "lat" to -33.9, "lon" to -70.5, "alt" to 900.0, "tMs" to app.now().toDouble())
        assertAirFrame(radio.written, 0x0B0001, -33.9, -70.5)
        // Two sends so far, name and position. The log holds one more entry than that, and its
        // third entry is the position frame's tx line.
        assertEquals(2, status().getInt("txCount"))
        val log = app.call("drainTxLog").data!!.getJSONArray("entries")
        assertEquals(3, log.length())
        assertTrue(log.getJSONObject(2).getString("msg").startsWith("tx ✈t1"))

        app.call("disarmBeacon")
        val last = radio.written
        app.waitTxGap()
        app.call("pushFix", "lat" to -33.8, "lon" to -70.5, "tMs" to app.now().toDouble())
        // The last written array is still the same object, so nothing was written after disarming.
        assertSame(last, radio.written)
        assertEquals(false, status().getBoolean("armed"))
    }

    @Test
    fun nativeFixGoesOutAsBeaconUntilDisarmed() {
        shadowOf(app.activity.application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val lm = shadowOf(app.activity.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
        fun fix(lat: Double) {
            app.waitTxGap()
            lm.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
                latitude = lat; longitude = 7.0; altitude = 2500.0; time = app.now()
            })
            // The location callback is posted to the location thread's looper, so nothing is sent
            // until every looper is idled.
            app.idleAll()
        }
        app.armBeacon(0x0B0002, "namePeriodMs" to 0.0)
        fix(45.5)
        assertAirFrame(radio.written, 0x0B0002, 45.5, 7.0)
        // While armed with the permission granted, the app holds exactly one GPS request, at a 2 s
        // interval.
        assertEquals(2_000L, lm.getLocationRequests(LocationManager.GPS_PROVIDER).single().intervalMillis)

        app.call("disarmBeacon")
        // Disarming removes the GPS listener, so the later simulated fix writes nothing.
        assertTrue(lm.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty())
        val last = radio.written
        fix(45.6)
        assertSame(last, radio.written)
    }

    @Test
    fun farAwayPilotIsRelayedWithForwardBitUntilDisarmed() {
        // Without selfAddr and the other values, the relay is not armed.
        assertTrue(app.call("armRelay", "enabled" to true).error != null)
        app.armBeacon(0x0B0003)
        // This own position is what the relay measures distance against.
        app.call("pushFix", "lat" to 46.0, "lon" to 8.0, "tMs" to app.now().toDouble())
        app.call("armRelay", "enabled" to true, "selfAddr" to 0x0B0003, "minRelayKm" to 5.0,
            "maxNeighbors" to 10, "minIntervalMs" to 200.0)

        app.waitTxGap()
        // 46.5° against the own 46.0° at the same longitude is about 55 km, well past minRelayKm
        // 5.
        val far = FanetEncoder.encodeAirTracking(0x0C0001, 46.5, 8.0, 2000.0, 35.0, 0.5, 10.0, 1)
        radio.notify(radio.fanetChar, far)
        val relayed = radio.written!!
        // The relayed frame is the received one with the forward bit 0x40 set in byte 0 and every
        // other byte unchanged.
        assertEquals(far[0].toInt() or 0x40, relayed[0].toInt())
        assertArrayEquals(far.copyOfRange(1, far.size), relayed.copyOfRange(1, relayed.size))
        assertEquals(1, status().getInt("relayed"))

        app.call("disarmRelay")
        app.waitTxGap()
        radio.notify(radio.fanetChar, FanetEncoder.encodeAirTracking(0x0C0002, 46.6, 8.0, 2000.0, 35.0, 0.5, 10.0, 1))
        assertSame(relayed, radio.written)
        assertEquals(false, status().getBoolean("relayEnabled"))
    }
}
