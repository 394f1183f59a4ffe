/*
 * Bridges a Capacitor web layer to the native FANET code and to Android system settings. In load,
 * the plugin registers one BLE notification listener. That listener sends each frame on the FANET
 * characteristic to the neighbour table and the relay engine, then stores it in RxFrameBuffer;
 * frames on other characteristics are stored with a per-characteristic rate limit. The JS side
 * later pulls those frames, and the beacon transmit log, through the drain methods.
 * armBeacon/disarmBeacon and armRelay/disarmRelay pass the JS settings on to the engines, and the
 * last group of methods checks or requests battery-optimisation exemption and background location.
 */
package com.belrevia.maps.fanet

import android.Manifest
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings

import com.capacitorjs.community.plugins.bluetoothle.NativeNotifyRegistry
import com.getcapacitor.JSArray
import com.getcapacitor.JSObject
import com.getcapacitor.PermissionState
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import com.getcapacitor.annotation.Permission
import com.getcapacitor.annotation.PermissionCallback

import java.util.concurrent.ConcurrentHashMap

@CapacitorPlugin(
    name = "FanetForeground",
    permissions = [
        Permission(
            alias = "bgLocation",
            strings = [Manifest.permission.ACCESS_BACKGROUND_LOCATION],
        ),
    ],
)
class FanetBeaconPlugin : Plugin() {

    override fun load() {
        // Подписываемся на нотификации BLE сразу при старте плагина.
        NativeNotifyRegistry.setListener { deviceId, serviceUuid, charUuid, bytes, tMs ->
            val isFanet = charUuid.equals(FanetProtocol.FANET_CHAR_UUID, ignoreCase = true)
            if (isFanet) {
                FanetNeighborTable.onFanetFrame(bytes, tMs)
                // The FANET frame reaches the neighbour table and the relay engine before it is
                // buffered. Those two engines are not affected by the buffering rate limit.
                FanetRelayEngine.onFanetFrame(bytes, tMs)
            }
            // Because of the short-circuit, FANET frames never touch lastBufferedMs, so they
            // neither consume nor reset the non-FANET gap.
            if (isFanet || shouldBufferNonFanet(charUuid, tMs)) {
                RxFrameBuffer.add(deviceId, serviceUuid, charUuid, bytes, tMs)
            }
        }
    }

    /**
     * Не-FANET кадры буферизуются не чаще одного на NON_FANET_MIN_GAP_MS
     * для каждой характеристики; FANET-кадры буферизуются всегда.
     */
    private val lastBufferedMs = ConcurrentHashMap<String, Long>()
    /**
     * This value is the minimum gap in frame timestamps, not in wall-clock arrival time.
     */
    private val NON_FANET_MIN_GAP_MS = 1000L

    /**
     * Throttling is keyed by characteristic UUID alone, so two devices notifying on the same
     * characteristic share one gate. Example: frames at tMs 0, 500 and 1000 are buffered, dropped
     * (gap 500 < 1000) and buffered (gap 1000 is not < 1000). A timestamp earlier than the last
     * buffered one gives a negative gap, so that frame is dropped.
     */
    private fun shouldBufferNonFanet(charUuid: String, tMs: Long): Boolean {
        val last = lastBufferedMs[charUuid]
        if (last != null && tMs - last < NON_FANET_MIN_GAP_MS) return false
        lastBufferedMs[charUuid] = tMs
        return true
    }

    override fun handleOnDestroy() {
        // Снимаем слушатель; буфер не очищаем.
        NativeNotifyRegistry.setListener(null)
        super.handleOnDestroy()
    }

    @PluginMethod
    fun drainBuffer(call: PluginCall) {
        // JS numbers arrive as doubles and are truncated to whole milliseconds. A missing
        // sinceTsMs becomes 0, which asks for frames from the start of the timeline.
        val sinceMs = call.getDouble("sinceTsMs")?.toLong() ?: 0L
        val frames = RxFrameBuffer.drainSince(sinceMs)
        val arr = JSArray()
        for (f in frames) {
            arr.put(JSObject().apply {
                put("deviceId", f.deviceId)
                put("serviceUuid", f.serviceUuid)
                put("charUuid", f.charUuid)
                put("bytesBase64", f.bytesBase64)
                // The timestamp goes back as a double so the JS side receives a plain number.
                put("tMs", f.tMs.toDouble())
            })
        }
        call.resolve(JSObject().apply { put("frames", arr) })
    }

    @PluginMethod
    fun bufferSize(call: PluginCall) {
        call.resolve(JSObject().apply { put("size", RxFrameBuffer.size()) })
    }

    @PluginMethod
    fun clearBuffer(call: PluginCall) {
        RxFrameBuffer.clear()
        call.resolve()
    }

    @PluginMethod
    fun armBeacon(call: PluginCall) {
        // The fields are read first and validated together below. This lets a missing field be
        // rejected before any engine or location state changes.
        val selfAddr = call.getInt("selfAddr")
        val name     = call.getString("name")
        val namePeriodMs   = call.getDouble("namePeriodMs")
        val air = call.getBoolean("air")
        val aircraftType   = call.getInt("aircraftType")
        val groundType     = call.getInt("groundType")
        val maxFixAgeMs    = call.getDouble("maxFixAgeMs")
        val inFlight = call.getBoolean("inFlight")
        val batteryPct     = call.getInt("batteryPct")
        val charging = call.getBoolean("charging")
        val deviceId = call.getString("deviceId")

        // deviceId is deliberately absent from this check: it is the only optional argument and
        // may reach the engine as null.
        if (
            selfAddr == null || name == null || namePeriodMs == null ||
            air == null || aircraftType == null || groundType == null ||
            maxFixAgeMs == null || inFlight == null || batteryPct == null ||
            charging == null
        ) {
            call.reject("armBeacon: не хватает обязательных параметров (SSOT — beaconDriver.ts)")
            return
        }

        // The beacon is armed before the location source starts, so the engine is already
        // configured when the first native fix arrives. FanetLocationSource.start returns
        // immediately if it is already running, so repeated armBeacon calls do not open a second
        // location stream.
        FanetBeaconEngine.arm(
            selfAddr        = selfAddr,
            name            = name,
            namePeriodMs    = namePeriodMs.toLong(),
            air             = air,
            aircraftType    = aircraftType,
            groundType      = groundType,
            maxFixAgeMs     = maxFixAgeMs.toLong(),
            inFlight        = inFlight,
            batteryPct      = batteryPct,
            charging        = charging,
            deviceId        = deviceId,
        )
        // Запускаем нативный источник локации для маяка.
        FanetLocationSource.start(context)
        call.resolve()
    }

    @PluginMethod
    fun pushFix(call: PluginCall) {
        // Only lat and lon are required. alt, speedKmh, climb, course and tMs default to 0 when
        // the caller omits them.
        val lat      = call.getDouble("lat")
        val lon      = call.getDouble("lon")
        val alt = call.getDouble("alt") ?: 0.0
        val speedKmh = call.getDouble("speedKmh") ?: 0.0
        val climb    = call.getDouble("climb") ?: 0.0
        val course   = call.getDouble("course") ?: 0.0
        val tMs      = call.getDouble("tMs")?.toLong() ?: 0L
        if (lat == null || lon == null) {
            call.reject("lat/lon обязательны")
            return
        }
        FanetBeaconEngine.pushFix(lat, lon, alt, speedKmh, climb, course, tMs)
        call.resolve()
    }

    @PluginMethod
    fun disarmBeacon(call: PluginCall) {
        // This stops only the beacon and its location source; an armed relay keeps running until
        // disarmRelay.
        FanetBeaconEngine.disarm()
        FanetLocationSource.stop()
        call.resolve()
    }

    @PluginMethod
    fun drainTxLog(call: PluginCall) {
        val sinceMs = call.getDouble("sinceTsMs")?.toLong() ?: 0L
        val arr = JSArray()
        // Each log entry is a pair of timestamp and message, and it becomes one {tMs, msg} object
        // in the result.
        for ((tMs, msg) in FanetBeaconEngine.drainTxLog(sinceMs)) {
            arr.put(JSObject().apply {
                put("tMs", tMs.toDouble())
                put("msg", msg)
            })
        }
        call.resolve(JSObject().apply { put("entries", arr) })
    }

    @PluginMethod
    fun beaconStatus(call: PluginCall) {
        val obj = JSObject()
        // The beacon and relay status maps are merged into one flat object. The relay map is
        // written second, so on a shared key its value wins.
        for ((k, v) in FanetBeaconEngine.status()) obj.put(k, v)
        for ((k, v) in FanetRelayEngine.status()) obj.put(k, v)
        call.resolve(obj)
    }

    @PluginMethod
    fun armRelay(call: PluginCall) {
        val enabled = call.getBoolean("enabled")
        val selfAddr = call.getInt("selfAddr")
        val minRelayKm = call.getDouble("minRelayKm")
        val maxNeighbors = call.getInt("maxNeighbors")
        val minIntervalMs = call.getDouble("minIntervalMs")
        // All five relay arguments are required; minIntervalMs is truncated to whole milliseconds
        // before it is passed on.
        if (
            enabled == null || selfAddr == null || minRelayKm == null ||
            maxNeighbors == null || minIntervalMs == null
        ) {
            call.reject("armRelay: не хватает обязательных параметров (SSOT — beaconDriver.ts)")
            return
        }
        FanetRelayEngine.arm(enabled, selfAddr, minRelayKm, maxNeighbors, minIntervalMs.toLong())
        call.resolve()
    }

    @PluginMethod
    fun disarmRelay(call: PluginCall) {
        FanetRelayEngine.disarm()
        call.resolve()
    }

    /**
     * Принудительная перерисовка WebView:
     *
     *  1. `WebView.onResume()` + `resumeTimers()`.
     *  2. 1-frame `translationY` wiggle — сдвиг на 1px и возврат через 32 мс.
     *  3. `WebView.invalidate()`.
     */
    @PluginMethod
    fun forceRepaint(call: PluginCall) {
        val webView = bridge?.webView
        // With no WebView there is nothing to repaint, so the call succeeds without doing
        // anything.
        if (webView == null) {
            call.resolve()
            return
        }
        // The work is posted to the WebView's thread and the call resolves at once. The JS promise
        // therefore settles before the repaint happens, and any exception inside is swallowed.
        webView.post {
            try {
                webView.onResume()
                webView.resumeTimers()
                // Сдвиг translationY на 1px и обратно.
                webView.translationY = 1f
                webView.invalidate()
                webView.postDelayed({
                    webView.translationY = 0f
                    webView.invalidate()
                }, 32)
            } catch (_: Exception) {
                // Best-effort
            }
        }
        call.resolve()
    }

    /**
     * Проверяет, отключена ли оптимизация батареи для приложения и выдано ли
     * разрешение на локацию (фоновую на Android 10+).
     * Возвращаем объект `{ battery: bool, location: bool }`.
     */
    @PluginMethod
    fun checkBackgroundPermissions(call: PluginCall) {
        // Both flags are read fresh on each call; nothing is cached. The battery flag is true when
        // the app is exempt from battery optimisation.
        val ctx = context
        val pm = ctx.getSystemService(Context.POWER_SERVICE) as PowerManager
        val ignoringBattery = pm.isIgnoringBatteryOptimizations(ctx.packageName)
        val bgGranted = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ctx.checkSelfPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION) ==
                android.content.pm.PackageManager.PERMISSION_GRANTED
        } else {
            // До Android 10 отдельного фонового разрешения нет — проверяем ACCESS_FINE_LOCATION.
            ctx.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) ==
                android.content.pm.PackageManager.PERMISSION_GRANTED
        }
        call.resolve(JSObject().apply {
            put("battery", ignoringBattery)
            put("location", bgGranted)
        })
    }

    /**
     * Открывает системный диалог отключения оптимизации батареи для приложения;
     * при неудаче — общий список оптимизаций.
     */
    @PluginMethod
    fun requestIgnoreBatteryOptimizations(call: PluginCall) {
        // Launching a settings screen needs a foreground activity, so the call is rejected when
        // none is attached.
        val activity = activity
        if (activity == null) {
            call.reject("no activity")
            return
        }
        try {
            val intent = Intent(
                Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                Uri.parse("package:${context.packageName}"),
            )
            activity.startActivity(intent)
            call.resolve()
        } catch (e: Exception) {
            // Fallback: общий список оптимизаций батареи.
            try {
                // Only the second failure rejects the call; the error from the first intent is
                // dropped.
                activity.startActivity(Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS))
                call.resolve()
            } catch (e2: Exception) {
                call.reject("battery intent failed: ${e2.message}")
            }
        }
    }

    /**
     * На Android 10+ запрашивает фоновую локацию через Capacitor permission alias
     * `bgLocation` (см. @Permission на плагине); результат приходит в
     * [bgLocationPermCallback].
     * На pre-Q открывает стандартную страницу настроек приложения.
     */
    @PluginMethod
    fun openAppLocationSettings(call: PluginCall) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // When background location is already granted, the call resolves without showing any
            // UI. Otherwise, Capacitor requests the bgLocation alias and resolves the call later
            // in bgLocationPermCallback.
            when (getPermissionState("bgLocation")) {
                PermissionState.GRANTED -> {
                    call.resolve()
                }
                else -> {
                    requestPermissionForAlias("bgLocation", call, "bgLocationPermCallback")
                    return
                }
            }
        } else {
            openAppDetailsFallback(call)
        }
    }

    /**
     * Callback для Capacitor permission alias request'а.
     * Открываем настройки отдельно ТОЛЬКО когда результат = не GRANTED.
     */
    @PermissionCallback
    private fun bgLocationPermCallback(call: PluginCall) {
        // Capacitor finds this method by the string name passed to requestPermissionForAlias, so
        // renaming it breaks the permission flow. If the user still denies the permission, the
        // call falls through to the app details screen instead of rejecting.
        if (getPermissionState("bgLocation") != PermissionState.GRANTED) {
            openAppDetailsFallback(call)
        } else {
            call.resolve()
        }
    }

    /**
     * This path is shared by pre-Q devices and a denied Q+ request. Either way it resolves once
     * the settings screen has been launched, not once the user grants anything.
     */
    private fun openAppDetailsFallback(call: PluginCall) {
        val activity = activity
        if (activity == null) {
            call.reject("no activity")
            return
        }
        try {
            activity.startActivity(
                Intent(
                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:${context.packageName}"),
                ),
            )
            call.resolve()
        } catch (e: Exception) {
            call.reject("location settings intent failed: ${e.message}")
        }
    }
}
