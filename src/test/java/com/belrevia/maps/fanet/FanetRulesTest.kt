/*
 * Plain JUnit without Robolectric: the objects are called directly with fixed timestamps counted
 * from t0. reset clears the singletons, which would otherwise carry state from one test into the
 * next.
 */
package com.belrevia.maps.fanet

import com.belrevia.maps.fanet.codec.FanetAdaptiveRate
import com.belrevia.maps.fanet.codec.FanetEncoder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test

/** The rules that beacon and relay rest on: the adaptive period, the neighbour table and the relay gate. */
class FanetRulesTest {

    private val t0 = 1_000_000_000L
    private fun air(addr: Int, lat: Double, lon: Double) = FanetEncoder.encodeAirTracking(addr, lat, lon, 1500.0, 30.0, 0.0, 0.0, 1)

    @Before
    fun reset() {
        FanetNeighborTable.clear()
        FanetBeaconEngine.resetForTest()
        FanetRelayEngine.resetForTest()
    }

    @Test
    fun beaconPeriodGrowsWithPilotsGroundAndLowBatteryWithinFiveToSixtySeconds() {
        // From the cases: no pilots gives the 5 s floor and 23 pilots give 16 s. Battery at 10%
        // doubles that to 32 s unless charging, and -1 counts as not low. Ground instead of air
        // gives 24 s. Both 30 ground pilots on low battery and 200 pilots hit the 60 s cap.
        assertEquals(5_000L, FanetAdaptiveRate.beaconPeriodMs(0, true, 80, false))
        assertEquals(16_000L, FanetAdaptiveRate.beaconPeriodMs(23, true, 80, false))
        assertEquals(32_000L, FanetAdaptiveRate.beaconPeriodMs(23, true, 10, false))
        assertEquals(24_000L, FanetAdaptiveRate.beaconPeriodMs(23, false, 80, false))
        assertEquals(60_000L, FanetAdaptiveRate.beaconPeriodMs(30, false, 10, false))
        assertEquals(16_000L, FanetAdaptiveRate.beaconPeriodMs(23, true, 10, true))
        assertEquals(16_000L, FanetAdaptiveRate.beaconPeriodMs(23, true, -1, false))
        assertEquals(60_000L, FanetAdaptiveRate.beaconPeriodMs(200, true, 80, false))
    }

    @Test
    fun neighbourTableCountsTrackingPilotsHeardWithinNinetySeconds() {
        // A frame cut to 14 bytes and a name frame add no entry.
        FanetNeighborTable.onFanetFrame(air(1, 46.0, 8.0).copyOf(14), t0)
        FanetNeighborTable.onFanetFrame(FanetEncoder.encodeNameFrame(2, "x"), t0)
        assertEquals(0, FanetNeighborTable.size())

        FanetNeighborTable.onFanetFrame(air(1, 46.0, 8.0), t0)
        FanetNeighborTable.onFanetFrame(FanetEncoder.encodeGroundTracking(3, 46.0, 8.0, 1), t0)
        FanetNeighborTable.onFanetFrame(air(4, 46.0, 8.0), t0)
        // A service frame whose header carries address 4, which the air frame before it already
        // put in the table.
        FanetNeighborTable.onFanetFrame(byteArrayOf(FanetProtocol.TYPE_SERVICE.toByte(), 0, 4, 0), t0)
        // Three addresses are stored and two counted active. The 90 s window is inclusive: t0 + 90
        // 000 still counts, while 1 ms later nothing does, yet all entries remain.
        assertEquals(2, FanetNeighborTable.activeCount(t0 + 90_000))
        assertEquals(0, FanetNeighborTable.activeCount(t0 + 90_001))
        assertEquals(3, FanetNeighborTable.size())
        // Past two hours, the activeCount call also purges the stale entries, so size drops to 0.
        assertEquals(0, FanetNeighborTable.activeCount(t0 + 7_200_001))
        assertEquals(0, FanetNeighborTable.size())
    }

    @Test
    fun relayGateSkipsOwnForwardedCloseAndCongestedFramesAndMarksTheRestForwarded() {
        // Armed for self 0x0B0001 with a 5 km minimum distance, at most 1 neighbour and a 1000 ms
        // minimum interval.
        FanetRelayEngine.arm(true, 0x0B0001, 5.0, 1, 1_000)
        val far = air(0x0C0001, 46.5, 8.0)
        assertEquals(FanetRelayEngine.Decision.Skip("нет своей позиции"), FanetRelayEngine.decide(far, t0))

        FanetBeaconEngine.pushFix(46.0, 8.0, 0.0, 0.0, 0.0, 0.0, t0)
        // Frames from self, frames with the forward bit (0x41 is type 1 plus 0x40) and name frames
        // give null, no decision at all. A pilot at 46.01°, about 1.1 km away, gets a Skip
        // instead.
        assertNull(FanetRelayEngine.decide(air(0x0B0001, 46.5, 8.0), t0))
        assertNull(FanetRelayEngine.decide(far.copyOf().also { it[0] = 0x41 }, t0))
        assertNull(FanetRelayEngine.decide(FanetEncoder.encodeNameFrame(0x0C0001, "x"), t0))
        assertTrue(FanetRelayEngine.decide(air(0x0C0001, 46.01, 8.0), t0) is FanetRelayEngine.Decision.Skip)

        val relay = FanetRelayEngine.decide(far, t0) as FanetRelayEngine.Decision.Relay
        assertEquals(0x41, relay.frame[0].toInt())
        // decide sets the bit on a copy, so the caller's frame keeps 0x01.
        assertEquals(0x01, far[0].toInt())

        FanetNeighborTable.onFanetFrame(air(0x0C0002, 46.0, 8.0), t0)
        FanetNeighborTable.onFanetFrame(air(0x0C0003, 46.0, 8.0), t0)
        // Two neighbours heard against maxNeighbors 1 makes the relay skip as congested.
        assertEquals(FanetRelayEngine.Decision.Skip("конгестия n=2"), FanetRelayEngine.decide(far, t0))
    }
}
