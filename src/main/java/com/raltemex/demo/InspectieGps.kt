/*
 * Captures at most one device location, and only when the user asks for it, then hands it to the
 * inspection draft as a JSON object through onChange. The button checks location permission and
 * requests it if neither fine nor coarse is granted. It then asks LocationManagerCompat for a
 * single current fix from the first enabled provider, and inspectieGpsJson validates the result
 * before it is passed on. Remembered state (the active CancellationSignal, busy and
 * pending-permission flags, and the status message) and a main-thread Handler tie together the
 * timeout, lifecycle pauses and user cancellation, all ending in cancelWork.
 */
package com.raltemex.demo

import android.Manifest
import android.content.Context
import android.content.ContextWrapper
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.core.location.LocationManagerCompat
import androidx.core.os.CancellationSignal
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.ceil
import org.json.JSONObject

// -----------------------------------------------------------------------------
//  Optionele enkele GPS-markering in een bezoekconcept
// -----------------------------------------------------------------------------

internal fun inspectieGpsJson(
    lat: Double,
    lon: Double,
    accuracyMeters: Double,
    measuredAt: Long,
    capturedAt: Long,
    measurementAgeMs: Long,
): JSONObject {
    // Each failed require throws IllegalArgumentException, which the location callback catches
    // with runCatching and reports as an invalid fix.
    require(lat.isFinite() && lon.isFinite() && lat in -90.0..90.0 && lon in -180.0..180.0)
    require(accuracyMeters.isFinite() && accuracyMeters in 0.0..100_000.0)
    // Age comes from the elapsed-realtime clocks: a fix 12 000 ms old passes, while a negative age
    // or 61 000 ms fails.
    require(measurementAgeMs in 0L..60_000L)
    // Both timestamps must be at or after a fixed lower bound in epoch milliseconds, so zero or
    // unset times are refused.
    require(measuredAt >= 1_577_836_800_000L && capturedAt >= 1_577_836_800_000L)
    // measuredAt may lie at most 1 s after capturedAt and at most 60 s before it: captured 100 000
    // with measured 100 800 passes, but measured 39 000 fails because the gap is 61 000.
    require(measuredAt <= capturedAt + 1_000L && capturedAt - measuredAt <= 60_000L)
    // measurementAgeMs is only checked, not stored, and the display below reads these same five
    // key names back.
    return JSONObject()
        .put("breedtegraad", lat)
        .put("lengtegraad", lon)
        .put("nauwkeurigheidMeter", accuracyMeters)
        .put("gemetenOp", measuredAt)
        .put("vastgelegdOp", capturedAt)
}

@Composable
internal fun InspectieGps(value: JSONObject?, enabled: Boolean, onChange: (JSONObject?) -> Unit) {
    val context = LocalContext.current
    // Walks the ContextWrapper chain to the first LifecycleOwner; if none is found, the RESUMED
    // check in requestCurrentLocation is never true, so no measurement ever starts.
    val lifecycleOwner = remember(context) { generateSequence(context) { (it as? ContextWrapper)?.baseContext }.filterIsInstance<LifecycleOwner>().firstOrNull() }
    val mainHandler = remember { Handler(Looper.getMainLooper()) }
    // Long-lived callbacks (the location result, handler posts, the permission result) read the
    // latest onChange and enabled through these, not the values from the composition that created
    // them.
    val currentOnChange by rememberUpdatedState(onChange)
    val currentEnabled by rememberUpdatedState(enabled)
    // The signal's identity marks the current request; callbacks and the timeout compare with ===
    // so a superseded request does nothing.
    val activeSignal = remember { mutableStateOf<CancellationSignal?>(null) }
    val pendingPermissionRequest = remember { mutableStateOf(false) }
    val busy = remember { mutableStateOf(false) }
    val message = remember { mutableStateOf("") }
    // Clears the signal before cancelling it, so a callback arriving during cancel sees a
    // mismatch, and a blank note leaves the message unchanged.
    fun cancelWork(note: String = "") {
        val signal = activeSignal.value
        activeSignal.value = null
        signal?.cancel()
        // Removes every message on this handler, including the 25-second timeout and a retry
        // posted by the permission result.
        mainHandler.removeCallbacksAndMessages(null)
        busy.value = false
        pendingPermissionRequest.value = false
        if (note.isNotBlank()) message.value = note
    }

    fun requestCurrentLocation() {
        if (!currentEnabled || lifecycleOwner?.lifecycle?.currentState?.isAtLeast(Lifecycle.State.RESUMED) != true) return
        // Stops any earlier request first so only one signal is ever active.
        cancelWork()
        message.value = ""
        val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager
        val hasFine = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
        // With fine permission it tries fused, gps, then network; with coarse only, network then
        // fused, and the first enabled provider wins.
        val preferredProviders = if (hasFine) listOf("fused", "gps", "network") else listOf("network", "fused")
        // Any exception from isProviderEnabled counts as disabled rather than aborting the search.
        @Suppress("DEPRECATION")
        val provider = preferredProviders.firstOrNull { candidate -> runCatching { locationManager?.isProviderEnabled(candidate) == true }.getOrDefault(false) }
        if (locationManager == null || provider == null) {
            message.value = "Zet locatie op je toestel aan, of vul de werkplek handmatig in."
            return
        }
        val signal = CancellationSignal()
        activeSignal.value = signal
        // busy switches the UI to the progress bar and cancel button until cancelWork resets it.
        busy.value = true
        // Stop waiting for a fix after 25 seconds
        mainHandler.postDelayed({ if (activeSignal.value === signal) cancelWork("Geen recente locatie gevonden. Probeer het buiten opnieuw of vul de werkplek handmatig in.") }, 25_000L)
        try {
            // The callback runs on the main executor, so all state writes stay on the main thread.
            LocationManagerCompat.getCurrentLocation(locationManager, provider, signal, ContextCompat.getMainExecutor(context)) { location ->
                if (activeSignal.value !== signal) return@getCurrentLocation
                // Clears the timeout and busy flag right away, so this fix is handled exactly once
                // whatever follows.
                cancelWork()
                // If the component was disabled or the screen left RESUMED meanwhile, the fix is
                // dropped without a message.
                if (!currentEnabled || lifecycleOwner?.lifecycle?.currentState?.isAtLeast(Lifecycle.State.RESUMED) != true) return@getCurrentLocation
                if (location == null || !location.hasAccuracy()) {
                    message.value = "Geen locatie gevonden. Je kunt zonder GPS verdergaan."
                    return@getCurrentLocation
                }
                val capturedAt = System.currentTimeMillis()
                // Example: now 50 000 000 000 ns, fix at 38 000 000 000 ns, giving an age of 12
                // 000 ms.
                val ageMs = (SystemClock.elapsedRealtimeNanos() - location.elapsedRealtimeNanos) / 1_000_000L
                // An invalid or stale fix becomes a message and the draft keeps its previous
                // value.
                val json = runCatching {
                    inspectieGpsJson(location.latitude, location.longitude, location.accuracy.toDouble(), location.time, capturedAt, ageMs)
                }.getOrElse {
                    message.value = "De ontvangen locatie was verouderd of ongeldig. Probeer opnieuw of vul de werkplek handmatig in."
                    return@getCurrentLocation
                }
                currentOnChange(json)
                message.value = "Locatie eenmalig vastgelegd. De meting is gestopt."
            }
        } catch (e: SecurityException) {
            // Raised when permission is missing at call time even though the button saw it
            // granted.
            cancelWork("Locatietoestemming ontbreekt. Je kunt de werkplek handmatig invullen.")
        } catch (e: Exception) {
            cancelWork("Locatie bepalen is niet gelukt. Je kunt zonder GPS verdergaan.")
        }
    }
    // Acts only when the button started the request and is still enabled; once cancelWork has
    // cleared the pending flag, a late result is ignored.
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { result ->
        val wasRequested = pendingPermissionRequest.value
        pendingPermissionRequest.value = false
        if (!wasRequested || !currentEnabled) return@rememberLauncherForActivityResult
        if (result[Manifest.permission.ACCESS_FINE_LOCATION] == true || result[Manifest.permission.ACCESS_COARSE_LOCATION] == true) {
            // The request runs on a later main-loop turn and still faces the RESUMED check, which
            // is why the message points to the button if nothing starts.
            mainHandler.post {
                message.value = "Toestemming gegeven. Gebruik de locatieknop als de meting niet start."
                requestCurrentLocation()
            }
        } else {
            message.value = "Geen toestemming gegeven. Je kunt de werkplek handmatig invullen en gewoon indienen."
        }
    }
    // Re-registers when the owner changes: pause or stop cancels a running measurement, and stop
    // also abandons a pending permission request.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if ((event == Lifecycle.Event.ON_PAUSE || event == Lifecycle.Event.ON_STOP) && (busy.value || (event == Lifecycle.Event.ON_STOP && pendingPermissionRequest.value))) {
                cancelWork("Locatiemeting gestopt. Druk zelf opnieuw op de locatieknop als je deze wilt toevoegen.")
            }
        }
        lifecycleOwner?.lifecycle?.addObserver(observer)
        // Cancels the signal and pending handler work without touching the busy or message state.
        onDispose {
            lifecycleOwner?.lifecycle?.removeObserver(observer)
            val signal = activeSignal.value
            activeSignal.value = null
            signal?.cancel()
            mainHandler.removeCallbacksAndMessages(null)
        }
    }
    // Disabling the component while measuring stops it silently.
    LaunchedEffect(enabled) { if (!enabled && busy.value) cancelWork() }
    Column(verticalArrangement = Arrangement.spacedBy(6.dp), horizontalAlignment = Alignment.Start) {
        Text("Locatie bij deze inspectie", style = MaterialTheme.typography.titleMedium)
        Text("Optioneel: alleen na een druk op de knop wordt één locatie vastgelegd. Geen achtergrondmeting of route. De locatie gaat mee bij het opslaan en indienen van deze inspectie.")
        if (value != null) {
            // Locale.ROOT keeps a decimal point, and accuracy is rounded up, so 4.2 shows as 5
            // meter.
            Text("%.6f, %.6f · nauwkeurigheid circa %d meter".format(Locale.ROOT, value.optDouble("breedtegraad"), value.optDouble("lengtegraad"), ceil(value.optDouble("nauwkeurigheidMeter")).toLong()))
            val dateFormat = remember { SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.forLanguageTag("nl-NL")) }
            Text("Gemeten: ${dateFormat.format(Date(value.optLong("gemetenOp")))}\nVastgelegd: ${dateFormat.format(Date(value.optLong("vastgelegdOp")))}")
        } else {
            Text("Geen GPS-locatie vastgelegd. Het werkplekadres hierboven blijft verplicht.")
        }
        if (enabled) {
            if (busy.value) {
                LinearProgressIndicator(Modifier.fillMaxWidth())
                OutlinedButton(onClick = { cancelWork("Locatiemeting geannuleerd.") }) { Text("GPS-meting annuleren") }
            } else {
                // Disabled while a permission dialog is pending so the launcher is not started
                // twice.
                OutlinedButton(
                    onClick = {
                        val fine = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                        val coarse = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
                        if (!fine && !coarse) {
                            message.value = ""
                            pendingPermissionRequest.value = true
                            // Both permissions are asked at once; permissionLauncher's handler
                            // accepts either one.
                            permissionLauncher.launch(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION))
                        } else requestCurrentLocation()
                    },
                    enabled = !pendingPermissionRequest.value,
                ) {
                    Text(if (value == null) "Huidige locatie vastleggen" else "Locatie opnieuw vastleggen")
                }
            }
            if (value != null) {
                // Cancels any measurement in progress first so a late fix cannot put the location
                // back after removal.
                TextButton(onClick = {
                    cancelWork()
                    currentOnChange(null)
                    message.value = "Locatie verwijderd uit dit concept."
                }) { Text("Locatie verwijderen") }
            }
        }
        // Shows the last status from any path: errors, timeout, cancellation or success.
        if (message.value.isNotBlank()) Text(message.value)
    }
}
