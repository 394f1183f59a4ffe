package com.belrevia.maps.fanet.codec

import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.round

/**
 * Adaptive beacon-interval core. Stateless & deterministic.
 *
 * Device-local beacon cadence driven by the number of pilots we hear on FANET:
 * a larger air-picture → the same FANET channel airtime is divided among more senders →
 * back off the beacon rate for politeness (MIN..MAX clamp). A grounded factor and a
 * low-batt-while-discharging penalty are applied on top.
 */
object FanetAdaptiveRate {
    private const val BASE_INTERVAL_SEC = 5
    private const val NEIGHBORS_PER_STEP = 10
    private const val MIN_MS = 5_000.0
    private const val MAX_MS = 60_000.0
    private const val GROUND_FACTOR = 1.5
    private const val LOW_BATTERY_PCT = 20
    private const val LOW_BATTERY_FACTOR = 2.0

    /**
     * @param activePilots pilots heard on the air-picture
     * @param inFlight airborne GPS (true = flying, false = on the ground)
     * @param batteryPct phone battery % (negative = unknown)
     * @param charging phone is charging (no discharge penalty while on the charger)
     */
    fun beaconPeriodMs(activePilots: Int, inFlight: Boolean, batteryPct: Int, charging: Boolean): Long {
        val np = max(0, activePilots)
        val steps = 1.0 + np.toDouble() / NEIGHBORS_PER_STEP
        // 23 pilots give steps 3.3, floor(16.5) is 16, so 16000 ms. The floor is on seconds, so
        // the period moves in whole seconds.
        var intervalMs = floor(steps * BASE_INTERVAL_SEC) * 1000.0
        if (!inFlight) intervalMs *= GROUND_FACTOR
        // Negative battery means unknown and never gets the penalty. 10% while discharging doubles
        // 16000 to 32000 ms.
        if (batteryPct >= 0 && batteryPct < LOW_BATTERY_PCT && !charging) intervalMs *= LOW_BATTERY_FACTOR
        // The clamp comes last, so penalties can't push the period past 5 s to 60 s. On the ground,
        // with the low-battery factor, 30 or more pilots already hit 60000.
        return min(MAX_MS, max(MIN_MS, round(intervalMs))).toLong()
    }
}
