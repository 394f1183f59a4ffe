/*
 * Each test builds a fresh AppHarness, which resets the app's singletons and sets up MainActivity.
 * It then drives one job, either through the bridge with call or through the activity lifecycle
 * and the cleanup service. Robolectric shadows report what Android would: started services and
 * activities, GATT closure, granted permissions, the battery exemption and the main looper's clock
 * for delayed work. Assertions read what the plugin resolved or rejected, or what it changed in
 * RxFrameBuffer, ActiveGattRegistry or the WebView.
 */
package com.belrevia.maps

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Looper
import android.os.PowerManager
import android.provider.Settings
import android.webkit.WebView
import com.belrevia.maps.fanet.BleCleanupService
import com.belrevia.maps.fanet.FanetProtocol
import com.belrevia.maps.fanet.RxFrameBuffer
import com.capacitorjs.community.plugins.bluetoothle.ActiveGattRegistry
import com.capacitorjs.community.plugins.bluetoothle.NativeNotifyRegistry
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Start, exit cleanup, repaint and the background-permission jobs, through MainActivity's bridge. */
@RunWith(RobolectricTestRunner::class)
class AppJobsTest {

    /**
     * Feeds a 4-byte frame on the FANET characteristic straight into the notify registry, as a
     * connected device would. It lands in RxFrameBuffer only while the plugin's listener is
     * registered.
     */
    private fun dispatchFanet() =
        NativeNotifyRegistry.dispatch("dev", "svc", FanetProtocol.FANET_CHAR_UUID, byteArrayOf(1, 2, 3, 4), 1L)

    @Test
    fun startLoadsPluginListenerAndStartsCleanupService() {
        val app = AppHarness()
        dispatchFanet()
        assertEquals(1, RxFrameBuffer.size())
        // The cleanup service is the next started service, so MainActivity starts it during setup.
        assertEquals(BleCleanupService::class.java.name, shadowOf(app.activity).nextStartedService.component!!.className)
    }

    @Test
    fun finishingClosesConnectionsAndRemovesListenerButRecreateDoesNot() {
        val app = AppHarness()
        val radio = app.Radio()
        // A recreate destroys the activity without finishing it, so the radio's connection must
        // survive it.
        app.controller.recreate()
        assertFalse(shadowOf(radio.gatt).isClosed)

        // finish() before destroy marks a real exit. Only then does destroy close every connection
        // and unregister the buffering listener.
        app.controller.get().finish()
        app.controller.pause().stop().destroy()
        assertTrue(shadowOf(radio.gatt).isClosed)
        assertNull(ActiveGattRegistry.firstConnected())
        // Emptied first, so the zero below shows that the dispatch after exit was not buffered.
        RxFrameBuffer.clear()
        dispatchFanet()
        assertEquals(0, RxFrameBuffer.size())
    }

    @Test
    fun taskRemovalClosesConnectionsAndStopsService() {
        val radio = AppHarness().Radio()
        // The service is created directly and onTaskRemoved is called by hand, as Android does
        // when the task is removed.
        val service = Robolectric.buildService(BleCleanupService::class.java).create().get()
        service.onTaskRemoved(null)
        assertTrue(shadowOf(radio.gatt).isClosed)
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    @Test
    fun forceRepaintMovesWebViewOnePixelAndBack() {
        val app = AppHarness()
        val webView = app.activity.bridge.webView as WebView
        assertTrue(app.call("forceRepaint").error == null)
        // idle() runs only what forceRepaint posted for now. idleFor then moves the main looper's
        // clock 32 ms, so the delayed reset to 0 runs.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1f, webView.translationY)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(32))
        assertEquals(0f, webView.translationY)
    }

    @Test
    fun checkBackgroundPermissionsFollowsAndroid() {
        val app = AppHarness()
        var data = app.call("checkBackgroundPermissions").data!!
        assertFalse(data.getBoolean("battery"))
        assertFalse(data.getBoolean("location"))

        // Both flags start false. Granting background location and the battery exemption turns
        // each one true.
        shadowOf(app.activity.application).grantPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        val pm = app.activity.getSystemService(Context.POWER_SERVICE) as PowerManager
        shadowOf(pm).setIgnoringBatteryOptimizations(app.activity.packageName, true)
        data = app.call("checkBackgroundPermissions").data!!
        assertTrue(data.getBoolean("battery"))
        assertTrue(data.getBoolean("location"))
    }

    @Test
    fun requestIgnoreBatteryOptimizationsOpensSystemScreen() {
        val app = AppHarness()
        assertTrue(app.call("requestIgnoreBatteryOptimizations").data != null)
        val intent = shadowOf(app.activity).nextStartedActivity
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, intent.action)
        assertEquals("package:com.belrevia.maps", intent.dataString)
    }

    @Test
    fun openAppLocationSettingsResolvesWhenGrantedElseOpensAppDetailsAfterRefusal() {
        val app = AppHarness()
        val shadow = shadowOf(app.activity)
        val refused = app.call("openAppLocationSettings")
        // With the permission missing, the call stays open while Android asks, and it has no data
        // until the result comes back.
        assertNull(refused.data)
        val request = shadow.lastRequestedPermission
        assertEquals(listOf(Manifest.permission.ACCESS_BACKGROUND_LOCATION), request.requestedPermissions.toList())
        // Android's answer is played by calling the activity's result hook with a denial. Only
        // then does the call resolve and open the app details screen.
        app.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            intArrayOf(PackageManager.PERMISSION_DENIED))
        assertTrue(refused.data != null)
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadow.nextStartedActivity.action)
        shadow.clearNextStartedActivities()

        shadowOf(app.activity.application).grantPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        // Once the permission is granted, the call resolves at once and starts no activity.
        assertTrue(app.call("openAppLocationSettings").data != null)
        assertNull(shadow.nextStartedActivity)
    }

    @Test
    fun unknownMethodIsRejected() {
        assertTrue(AppHarness().call("noSuchMethod").error != null)
    }
}
