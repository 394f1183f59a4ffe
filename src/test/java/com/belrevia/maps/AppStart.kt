package com.belrevia.maps

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The app's start here (not a test): Android, played by Robolectric, creates MainActivity, a
 * simulated FANET radio connects over BLE, and the plugin is called through the bridge as the web
 * page would. It prints what came back. Run with `mvn -B test -Dtest=AppStart`.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {

    private fun AppHarness.Reply.text() = error ?: data.toString()
    private fun ByteArray?.hex() = this?.joinToString(" ") { "%02x".format(it) }

    @Test
    fun start() {
        val app = AppHarness()
        val radio = app.Radio()
        println("armBeacon -> " + app.armBeacon(0x0B0123, "name" to "Belrevia").text())
        println("radio received: " + radio.written.hex())
        app.waitTxGap()
        val fix = app.call("pushFix", "lat" to 46.6, "lon" to 7.9, "alt" to 2100.0, "speedKmh" to 38.0,
            "climb" to 1.2, "course" to 135.0, "tMs" to app.now().toDouble())
        println("pushFix -> " + fix.text())
        println("radio received: " + radio.written.hex())
        println("drainTxLog -> " + app.call("drainTxLog").text())
        println("beaconStatus -> " + app.call("beaconStatus").text())
    }
}
