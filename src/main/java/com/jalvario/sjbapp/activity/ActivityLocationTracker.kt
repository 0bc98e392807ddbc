/*
 * Records one GPS activity at a time as a single shared instance. beginRecording resets every
 * counter, subscribes to GPS fixes on the main looper and starts a one-second timer. Each fix then
 * goes through ingest, which filters it by accuracy and speed, smooths it, adds distance and climb
 * past small thresholds, appends a route point and updates the pace window. pause and resume stop
 * and restart the timer and add the paused time to pausedAccumulatedMs, which both tick and the
 * route-point times subtract. Results are published as StateFlows, and getPaceSecondsPerKm reads
 * the pace window on demand.
 */
package com.jalvario.sjbapp.activity

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper
import androidx.core.content.ContextCompat
import com.jalvario.sjbapp.data.ActivityCategory
import com.jalvario.sjbapp.data.ApiActivityPoint
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Nahráva aktivitu z GPS update-ov z LocationManager:
 *  1. Zahadzuje body bez presnosti alebo s presnosťou horšou ako 30 m a body
 *     rýchlejšie ako strop danej kategórie.
 *  2. Vyhladzuje polohu exponenciálnym kĺzavým priemerom podľa presnosti GPS.
 *  3. Každý bod trasy nesie počet sekúnd od začiatku (bez prestávok).
 *  4. Počíta vzdialenosť, prevýšenie, čas a kĺzavé tempo (sekundy na kilometer).
 */
class ActivityLocationTracker private constructor(context: Context) {

    private val appContext = context.applicationContext
    private val locationManager =
        appContext.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    /**
     * Timer coroutines run on the main thread, the same looper the location listener is registered
     * on. SupervisorJob keeps one failed child from cancelling the whole scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    private val _state = MutableStateFlow(ActivityRecordingState.IDLE)
    val state: StateFlow<ActivityRecordingState> = _state

    private val _category = MutableStateFlow(ActivityCategory.WALK)
    val category: StateFlow<ActivityCategory> = _category

    private val _points = MutableStateFlow<List<ApiActivityPoint>>(emptyList())
    val points: StateFlow<List<ApiActivityPoint>> = _points

    private val _distanceMeters = MutableStateFlow(0.0)
    val distanceMeters: StateFlow<Double> = _distanceMeters

    private val _elevationGainMeters = MutableStateFlow(0.0)
    val elevationGainMeters: StateFlow<Double> = _elevationGainMeters

    private val _elapsedSeconds = MutableStateFlow(0)
    val elapsedSeconds: StateFlow<Int> = _elapsedSeconds

    private val _currentLocation = MutableStateFlow<Location?>(null)
    val currentLocation: StateFlow<Location?> = _currentLocation

    private val _permissionDenied = MutableStateFlow(false)
    val permissionDenied: StateFlow<Boolean> = _permissionDenied

    var startDate: Long? = null
        private set
    var finishedAt: Long? = null
        private set

    /**
     * The last smoothed fix that was accepted. It is the base for both the speed check and the
     * smoothing of the next fix.
     */
    private var lastAcceptedLocation: Location? = null
    // Where distance and climb were last counted from. Each moves on only when its step counts, so
    // steps under the thresholds add up instead of being dropped one by one.
    private var distanceReference: Location? = null
    private var altitudeReference: Location? = null
    private var timerJob: Job? = null

    /**
     * Total length of completed pauses. pauseStartedAt is non-null only while paused.
     */
    private var pausedAccumulatedMs: Long = 0L
    private var pauseStartedAt: Long? = null

    /**
     * Counts fixes in a row that were over the speed ceiling. The third one in a row is accepted,
     * so a real jump in position cannot block tracking forever.
     */
    private var consecutiveSpeedRejects: Int = 0
    private val maxConsecutiveSpeedRejects: Int = 3

    private val minDistanceForPaceMeters = 20.0
    private val paceWindowSeconds = 45.0
    private val minPaceWindowDistanceMeters = 3.0
    /**
     * Entries are (seconds from start, cumulative distance in meters), oldest first. They are
     * appended in ingest and trimmed to about the last 45 seconds.
     */
    private val paceWindow: MutableList<Pair<Double, Double>> = mutableListOf()

    private val locationListener = LocationListener { location ->
        ingest(location)
    }

    fun hasLocationPermission(): Boolean =
        ContextCompat.checkSelfPermission(appContext,
            Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED

    /**
     * Without fine-location permission, only permissionDenied is set and the current state is left
     * untouched. Otherwise all totals, references and pause bookkeeping are cleared before any fix
     * can arrive.
     */
    fun beginRecording(category: ActivityCategory) {
        if (!hasLocationPermission()) {
            _permissionDenied.value = true
            return
        }
        _permissionDenied.value = false
        _category.value = category
        _points.value = emptyList()
        _distanceMeters.value = 0.0
        _elevationGainMeters.value = 0.0
        _elapsedSeconds.value = 0
        lastAcceptedLocation = null
        distanceReference = null
        altitudeReference = null
        consecutiveSpeedRejects = 0
        pausedAccumulatedMs = 0L
        pauseStartedAt = null
        paceWindow.clear()
        startDate = System.currentTimeMillis()
        finishedAt = null
        _state.value = ActivityRecordingState.RECORDING

        // Asks for fixes at most once per second with no minimum distance, so every GPS update
        // reaches ingest.
        try {
            locationManager.requestLocationUpdates(
                LocationManager.GPS_PROVIDER,
                1_000L,
                0f,
                locationListener,
                Looper.getMainLooper()
            )
        } catch (_: Exception) {
            // Chyba pri žiadosti o polohu sa ignoruje.
        }
        startTimer()
        ActivityTrackingService.start(appContext)
    }

    fun pause() {
        // Fixes still arrive while paused, but ingest drops them because the state is no longer
        // RECORDING.
        if (_state.value != ActivityRecordingState.RECORDING) return
        _state.value = ActivityRecordingState.PAUSED
        pauseStartedAt = System.currentTimeMillis()
        stopTimer()
    }

    fun resume() {
        if (_state.value != ActivityRecordingState.PAUSED) return
        // Adds this pause's length to the total. For example, pausing at 10_000 ms and resuming at
        // 25_000 ms adds 15_000 ms.
        pauseStartedAt?.let { startedAt ->
            pausedAccumulatedMs += System.currentTimeMillis() - startedAt
        }
        pauseStartedAt = null
        _state.value = ActivityRecordingState.RECORDING
        startTimer()
    }

    /**
     * finish does not check the current state. Points and totals are kept so they can still be
     * read, and only reset clears them.
     */
    fun finish() {
        stopTimer()
        stopLocationUpdates()
        finishedAt = System.currentTimeMillis()
        _state.value = ActivityRecordingState.FINISHED
        ActivityTrackingService.stop(appContext)
    }

    fun reset() {
        stopTimer()
        stopLocationUpdates()
        _state.value = ActivityRecordingState.IDLE
        _points.value = emptyList()
        _distanceMeters.value = 0.0
        _elevationGainMeters.value = 0.0
        _elapsedSeconds.value = 0
        _currentLocation.value = null
        startDate = null
        finishedAt = null
        lastAcceptedLocation = null
        distanceReference = null
        altitudeReference = null
        consecutiveSpeedRejects = 0
        pausedAccumulatedMs = 0L
        pauseStartedAt = null
        paceWindow.clear()
        ActivityTrackingService.stop(appContext)
    }

    private fun stopLocationUpdates() {
        locationManager.removeUpdates(locationListener)
    }

    private fun startTimer() {
        // Cancels any running timer first, so at most one ticking loop exists.
        stopTimer()
        timerJob = scope.launch {
            while (isActive) {
                delay(1_000)
                tick()
            }
        }
    }

    private fun stopTimer() {
        timerJob?.cancel()
        timerJob = null
    }

    private fun tick() {
        val start = startDate ?: return
        if (_state.value != ActivityRecordingState.RECORDING) return
        // Wall-clock time minus paused time. For example, 125_400 ms since start with 20_000 ms
        // paused gives 105_400 ms, which becomes 105 s.
        val elapsedMs = System.currentTimeMillis() - start - pausedAccumulatedMs
        _elapsedSeconds.value = (elapsedMs / 1_000L).coerceAtLeast(0L).toInt()
    }

    /**
     * Ceilings are in meters per second and are compared with the raw speed between consecutive
     * fixes.
     */
    private fun maxPlausibleSpeedForCategory(category: ActivityCategory): Double = when (category) {
        ActivityCategory.WALK, ActivityCategory.HIKE -> 3.0  // ~11 km/h ceiling
        ActivityCategory.RUN -> 6.5                          // ~23 km/h ceiling
        ActivityCategory.BIKE -> 14.0                        // ~50 km/h ceiling
    }

    /**
     * Maps accuracy linearly onto a weight between 0.85 and 0.25. An accuracy of 3 m is clamped to
     * 5 and gives 0.85; 17.5 m gives t = 0.5 and an alpha of 0.85 − 0.6 × 0.5 = 0.55.
     */
    private fun adaptiveAlpha(accuracy: Float): Double {
        // Presnejšie GPS -> nová poloha dostane vyššiu váhu.
        val good = 5.0
        val bad = 30.0
        val alphaGood = 0.85
        val alphaBad = 0.25
        val clamped = max(good, min(bad, accuracy.toDouble()))
        val t = (clamped - good) / (bad - good)
        return alphaGood - (alphaGood - alphaBad) * t
    }

    /**
     * Blends only latitude and longitude. The copy keeps the raw fix's time, accuracy and
     * altitude, so altitude is not smoothed.
     */
    private fun smoothed(raw: Location, previous: Location?): Location {
        if (previous == null) return raw
        val a = adaptiveAlpha(raw.accuracy)
        val potentialLat = (raw.latitude * a) + (previous.latitude * (1.0 - a))
        val potentialLon = (raw.longitude * a) + (previous.longitude * (1.0 - a))
        val copy = Location(raw)
        copy.latitude = potentialLat
        copy.longitude = potentialLon
        return copy
    }

    private fun ingest(rawLocation: Location) {
        if (_state.value != ActivityRecordingState.RECORDING) return

        // 1) Zahoď body bez presnosti alebo s presnosťou horšou ako 30 m.
        if (!rawLocation.hasAccuracy() || rawLocation.accuracy > 30f) return

        // 2) Poistka proti skokom: bod rýchlejší ako strop kategórie sa preskočí,
        //    až po niekoľkých takých bodoch za sebou sa prijme.
        val last = lastAcceptedLocation
        // Measures the raw fix against the last smoothed fix using the fixes' own timestamps. If
        // no time has passed between them, the speed check is skipped.
        if (last != null) {
            val distance = last.distanceTo(rawLocation).toDouble()
            val elapsedSec = (rawLocation.time - last.time) / 1_000.0
            if (elapsedSec > 0) {
                val speed = distance / elapsedSec
                val ceiling = maxPlausibleSpeedForCategory(_category.value)
                if (speed > ceiling) {
                    consecutiveSpeedRejects += 1
                    if (consecutiveSpeedRejects < maxConsecutiveSpeedRejects) return
                }
            }
        }
        // Any fix that passes the check clears the run of rejects.
        consecutiveSpeedRejects = 0

        // 3) Vyhlaď novú polohu podľa presnosti GPS.
        val smoothedLoc = smoothed(rawLocation, lastAcceptedLocation)
        _currentLocation.value = smoothedLoc

        // 4) Pripočítaj vzdialenosť a prevýšenie (prvý bod nemá predchodcu).
        val previous = distanceReference
        // The first accepted fix only sets both references, so nothing is counted for it.
        if (previous != null) {
            val deltaMeters = previous.distanceTo(smoothedLoc).toDouble()
            // Posuny do 2 m sa nepočítajú.
            if (deltaMeters > 2.0) {
                _distanceMeters.value += deltaMeters
                distanceReference = smoothedLoc
            }
            // With no altitude reference yet, the base is the current fix, so dh is 0 and nothing
            // is added.
            val base = altitudeReference ?: smoothedLoc
            if (base.hasAltitude() && smoothedLoc.hasAltitude()) {
                val dh = smoothedLoc.altitude - base.altitude
                // Only climbs over 1 m from the reference count, and descents are ignored. GPS
                // altitude noise below that threshold does not add to the gain or move the reference.
                if (dh > 1.0) {
                    // For example, with the reference at 100 m, a fix at 100.6 m is ignored. A
                    // later fix at 101.4 m adds 1.4 m and becomes the new reference.
                    _elevationGainMeters.value += dh
                }
                if (abs(dh) > 1.0) altitudeReference = smoothedLoc
            } else if (!base.hasAltitude()) {
                altitudeReference = smoothedLoc
            }
        } else {
            distanceReference = smoothedLoc
            altitudeReference = smoothedLoc
        }
        lastAcceptedLocation = smoothedLoc

        // 5) Pripoj bod trasy s časom od začiatku (bez prestávok).
        val secondsFromStart = startDate?.let {
            (System.currentTimeMillis() - it - pausedAccumulatedMs) / 1_000.0
        } ?: 0.0
        // Arguments are latitude, longitude, altitude or null, and seconds from start.
        val appendedPoint = ApiActivityPoint(
            smoothedLoc.latitude,
            smoothedLoc.longitude,
            if (smoothedLoc.hasAltitude()) smoothedLoc.altitude else null,
            secondsFromStart
        )
        // Builds a new list, so the StateFlow sees a changed value and emits it.
        _points.value = _points.value + appendedPoint

        // 6) Aktualizuj okno pre kĺzavé tempo (sekundy na kilometer).
        paceWindow.add(secondsFromStart to _distanceMeters.value)
        // Drops the head while the second entry is at least 45 s old, so the window starts at the
        // newest entry that is still 45 s or more back. For example, with entries at 0, 20, 50 and
        // 70 s, the 0 s entry is dropped and the window spans 20–70 s.
        while (paceWindow.size > 1 && (secondsFromStart - paceWindow[1].first >= paceWindowSeconds)) {
            paceWindow.removeAt(0)
        }
    }

    /**
     * Uses the time over the distance covered between the window's ends. First (20 s, 100 m) and
     * last (70 s, 250 m) give 50 / 0.15 ≈ 333 s/km. It returns 0 under 20 m in total, under 3 m
     * within the window, or with no time span. The value only changes when a fix is accepted.
     */
    fun getPaceSecondsPerKm(): Double {
        if (_distanceMeters.value < minDistanceForPaceMeters) return 0.0
        val first = paceWindow.firstOrNull() ?: return 0.0
        val last = paceWindow.lastOrNull() ?: return 0.0
        val deltaDistanceMeters = last.second - first.second
        if (deltaDistanceMeters < minPaceWindowDistanceMeters) return 0.0
        val deltaTimeSeconds = last.first - first.first
        if (deltaTimeSeconds <= 0) return 0.0
        return deltaTimeSeconds / (deltaDistanceMeters / 1_000.0)
    }

    companion object {
        @Volatile
        private var INSTANCE: ActivityLocationTracker? = null

        /**
         * Double-checked locking on the volatile field creates one tracker per process. The
         * constructor keeps only the application context, not the context that was passed in.
         */
        fun getInstance(context: Context): ActivityLocationTracker {
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: ActivityLocationTracker(context).also { INSTANCE = it }
            }
        }
    }
}
