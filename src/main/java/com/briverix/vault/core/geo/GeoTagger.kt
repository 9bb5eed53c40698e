/*
 * Returns a best-effort location for tagging, gated by a persisted opt-in flag and by coarse
 * location permission. locate checks both, then on the IO dispatcher tries a fresh fix from the
 * preferred provider and falls back to the newest cached fix, with both sharing one timeout.
 * Provider errors and timeouts yield null instead of exceptions.
 */
package com.briverix.vault.core.geo

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Build
import android.os.CancellationSignal
import android.util.Log
import androidx.core.content.ContextCompat
import com.briverix.vault.core.state.DeviceStateStore
import java.time.Instant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Геотегирование фиксации; **по умолчанию выключено**.
 *
 * Текущая точка, иначе — последняя известная, всё в пределах таймаута.
 * `null`, если тег выключен, нет разрешения, провайдера или фикса.
 *
 * Чтение — только через стандартный [LocationManager] (провайдеры ОС);
 * предпочитается network, потом gps, иначе любой доступный провайдер.
 */
class GeoTagger(context: Context) {

    private val appContext = context.applicationContext

    private val state = DeviceStateStore(appContext)

    /**
     * Persisted under KEY_ENABLED; the false fallback keeps tagging off until it is explicitly
     * set.
     */
    var enabled: Boolean
        get() = state.getBoolean(KEY_ENABLED, fallback = false)
        set(value) = state.put(KEY_ENABLED, value)

    fun hasPermission(): Boolean =
        ContextCompat.checkSelfPermission(
            appContext, Manifest.permission.ACCESS_COARSE_LOCATION,
        ) == PackageManager.PERMISSION_GRANTED

    /** Лучшая доступная точка или `null` (выключено / нет прав / нет фикса / таймаут). */
    suspend fun locate(): GeoPoint? {
        if (!enabled || !hasPermission()) return null
        val lm = appContext.getSystemService(LocationManager::class.java) ?: return null
        return withContext(Dispatchers.IO) {
            // lastKnown runs only when current yields null (below API 30, no provider, or no fix);
            // a slow current fix can use up the whole budget, giving null.
            withTimeoutOrNull(TIMEOUT_MS) { current(lm) ?: lastKnown(lm) }
        }
    }

    private suspend fun current(lm: LocationManager): GeoPoint? {
        // getCurrentLocation существует с API 30.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return null
        val provider = bestProvider(lm) ?: return null
        return runCatching {
            suspendCancellableCoroutine<GeoPoint?> { cont ->
                val cancel = CancellationSignal()
                // Cancellation, such as from the timeout, also cancels the pending OS request.
                cont.invokeOnCancellation { cancel.cancel() }
                // A null Location resumes with null, which triggers the lastKnown fallback.
                lm.getCurrentLocation(provider, cancel, appContext.mainExecutor) { location: Location? ->
                    cont.resume(location?.toPoint())
                }
            }
        }.getOrNull()
    }

    /**
     * Picks the newest fix by Location.time, e.g. a network fix at 1000 beats a gps fix at 900.
     */
    private fun lastKnown(lm: LocationManager): GeoPoint? = runCatching {
        lm.getProviders(true)
            .mapNotNull { lm.getLastKnownLocation(it) }
            .maxByOrNull { it.time }
            ?.toPoint()
    }.onFailure { Log.w(TAG, "точка недоступна: ${it.message}") }.getOrNull()

    /**
     * The local enabled shadows the property and lists the currently enabled providers.
     */
    private fun bestProvider(lm: LocationManager): String? {
        val enabled = lm.getProviders(true)
        return when {
            LocationManager.NETWORK_PROVIDER in enabled -> LocationManager.NETWORK_PROVIDER
            LocationManager.GPS_PROVIDER in enabled -> LocationManager.GPS_PROVIDER
            else -> enabled.firstOrNull()
        }
    }

    /**
     * A null accuracy means the Location reported none, not zero metres.
     */
    private fun Location.toPoint(): GeoPoint = GeoPoint(
        latitude = latitude,
        longitude = longitude,
        accuracyMeters = if (hasAccuracy()) accuracy else null,
        at = Instant.ofEpochMilli(time),
    )

    private companion object {
        const val TAG = "BlackboxGeo"
        const val KEY_ENABLED = "geo.tagging"
        const val TIMEOUT_MS = 4_000L
    }
}
