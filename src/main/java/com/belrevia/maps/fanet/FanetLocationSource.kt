/*
 * Runs a fused-location subscription that sends each new fix to FanetBeaconEngine.onNativeFix.
 * Updates arrive on the dedicated background thread that start creates, not on the main thread.
 * start and stop are synchronized on the object, and the started flag makes a repeated start do
 * nothing. stop may be called in any state, because it releases only what exists and then resets
 * every field.
 */
package com.belrevia.maps.fanet

import android.content.Context
import android.os.HandlerThread

import com.getcapacitor.Logger
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority

/**
 * Нативный источник локации для FANET-маяка: FusedLocationProviderClient
 * с HIGH_ACCURACY и интервалом 2000 ms на отдельном HandlerThread.
 * Фиксы передаются в FanetBeaconEngine.onNativeFix.
 */
object FanetLocationSource {

    private const val TAG = "FanetLoc"

    // Поля меняются только в @Synchronized start/stop.
    private var client: FusedLocationProviderClient? = null
    private var callback: LocationCallback? = null
    private var thread: HandlerThread? = null
    /**
     * started is set only after requestLocationUpdates succeeds. If start fails, the flag stays
     * false and a later start can try again.
     */
    private var started = false

    private val locationCallback = object : LocationCallback() {
        override fun onLocationResult(result: LocationResult) {
            // A result without a last location is skipped.
            val loc = result.lastLocation ?: return
            // Fields the fix lacks are sent as 0.0. Speed is converted from m/s to km/h: for
            // example, 10 m/s × 3.6 = 36 km/h. No climb value is passed from here.
            FanetBeaconEngine.onNativeFix(
                lat     = loc.latitude,
                lon     = loc.longitude,
                alt     = if (loc.hasAltitude()) loc.altitude else 0.0,
                speedKmh = if (loc.hasSpeed()) loc.speed * 3.6 else 0.0,
                course  = if (loc.hasBearing()) loc.bearing.toDouble() else 0.0,
                tMs     = loc.time,
            )
        }
    }

    @Synchronized
    fun start(context: Context) {
        if (started) return
        // A fresh thread is created on each successful start; stop quits it.
        val ht = HandlerThread("fanet-loc").apply { start() }
        // The application context is used so the client does not keep the caller's context alive.
        val c = LocationServices.getFusedLocationProviderClient(context.applicationContext)
        
        val req = LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, INTERVAL_MS)
            .setMinUpdateIntervalMillis(MIN_INTERVAL_MS)
            .setMaxUpdateDelayMillis(0) // deliver immediately
            .build()
        try {
            c.requestLocationUpdates(req, locationCallback, ht.looper)
            client = c
            thread = ht
            callback = locationCallback
            started = true
            Logger.debug(TAG, "локация запущена (active HIGH_ACCURACY, сливается с bg-geo)")
        } catch (e: SecurityException) {
            // Without location permission, the thread just started is shut down and the fields are
            // left unset, so nothing leaks.
            ht.quitSafely()
            Logger.error(TAG, "нет разрешения на локацию: ${e.message}", e)
        }
    }

    @Synchronized
    fun stop() {
        val c = client
        val cb = callback
        if (c != null && cb != null) {
            c.removeLocationUpdates(cb)
        }
        thread?.quitSafely()
        client = null
        thread = null
        callback = null
        started = false
        Logger.debug(TAG, "локация остановлена")
    }

    private const val INTERVAL_MS = 2_000L
    private const val MIN_INTERVAL_MS = 1_000L
}
