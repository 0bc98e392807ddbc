package com.jalvario.sjbapp.activity

import android.Manifest
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.jalvario.sjbapp.community.LocalCommunityAuth
import com.jalvario.sjbapp.data.ActivityCategory
import com.jalvario.sjbapp.data.ApiActivitySummary
import com.jalvario.sjbapp.settings.AppSettings
import com.jalvario.sjbapp.ui.common.PillToggle
import com.jalvario.sjbapp.ui.theme.AppTheme

/**
 * The activity tab: signed in, the recorder (or the save form once a recording is finished) above
 * the history; an activity of the history opens its detail. Signed out, it points to the profile
 * tab, since every activity lives on the community account.
 */
@Composable
fun ActivityScreen(settings: AppSettings) {
    val token by LocalCommunityAuth.current.token.collectAsState()
    if (token == null) {
        Box(Modifier.fillMaxSize().padding(32.dp), contentAlignment = Alignment.Center) {
            Text(
                settings.t(
                    "Чтобы записывать и сохранять активности, войдите во вкладке «Профиль».",
                    "Sign in on the Profile tab to record and keep your activities.",
                    "Lai ierakstītu un saglabātu aktivitātes, pierakstieties cilnē “Profils”.",
                ),
                color = AppTheme.colors.inkSecondary,
                textAlign = TextAlign.Center,
            )
        }
        return
    }
    val context = LocalContext.current
    val tracker = remember { ActivityLocationTracker.getInstance(context) }
    val manager = remember { ActivityManager.getInstance(context) }
    var openedId by rememberSaveable { mutableStateOf<String?>(null) }
    openedId?.let { id ->
        BackHandler { openedId = null }
        ActivityDetailScreen(manager, id, settings, onBack = { openedId = null })
        return
    }

    LaunchedEffect(token) { refreshActivityHistory(manager, settings) }
    val state by tracker.state.collectAsState()
    val activities by manager.activities.collectAsState()
    val isLoading by manager.isLoading.collectAsState()
    val errorMessage by manager.errorMessage.collectAsState()

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Text(settings.t("Активность", "Activity", "Aktivitāte"), color = AppTheme.colors.ink, fontSize = 26.sp, fontWeight = FontWeight.Black)
        if (state == ActivityRecordingState.FINISHED) ActivitySaveForm(tracker, manager, settings)
        else ActivityRecorder(tracker, settings)
        Text(settings.t("История", "History", "Vēsture"), color = AppTheme.colors.ink, fontSize = 20.sp, fontWeight = FontWeight.Black)
        errorMessage?.let { Text(it, color = AppTheme.colors.accentRust, fontSize = 13.sp) }
        if (activities.isEmpty() && !isLoading) {
            Text(
                settings.t("Сохранённых активностей пока нет.", "No saved activities yet.", "Saglabātu aktivitāšu vēl nav."),
                color = AppTheme.colors.inkSecondary,
            )
        }
        activities.forEach { activity -> ActivityHistoryRow(activity, settings) { openedId = activity.id } }
    }
}

@Composable
private fun ActivityRecorder(tracker: ActivityLocationTracker, settings: AppSettings) {
    val state by tracker.state.collectAsState()
    val points by tracker.points.collectAsState()
    val distance by tracker.distanceMeters.collectAsState()
    val elapsed by tracker.elapsedSeconds.collectAsState()
    val gain by tracker.elevationGainMeters.collectAsState()
    val permissionDenied by tracker.permissionDenied.collectAsState()
    var category by remember { mutableStateOf(tracker.category.value) }
    // The tracker only checks the permission: it is asked for here, and recording starts with the
    // answer; a refusal leaves the tracker's permissionDenied set.
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        tracker.beginRecording(category)
    }

    ActivityCard {
        if (state == ActivityRecordingState.IDLE) {
            PillToggle(
                selection = category,
                options = ActivityCategory.entries.map { it to categoryLabel(it, settings) },
                onSelect = { category = it },
            )
            ActivityButton(settings.t("Старт", "Start", "Sākt")) {
                if (tracker.hasLocationPermission()) tracker.beginRecording(category)
                else permissionLauncher.launch(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION))
            }
            if (permissionDenied) {
                Text(
                    settings.t(
                        "Нет доступа к геолокации. Разрешите его в настройках телефона, чтобы записывать активность.",
                        "No access to location. Allow it in the phone's settings to record an activity.",
                        "Nav piekļuves atrašanās vietai. Atļaujiet to tālruņa iestatījumos, lai ierakstītu aktivitāti.",
                    ),
                    color = AppTheme.colors.accentRust,
                    fontSize = 13.sp,
                )
            }
        } else {
            ActivityLiveMapView(points, AppTheme.colors.accentRust)
            ActivityStats(
                settings.t("Дистанция", "Distance", "Distance") to formatDistance(distance),
                settings.t("Время", "Time", "Laiks") to formatDuration(elapsed),
                settings.t("Темп", "Pace", "Temps") to formatPace(tracker.getPaceSecondsPerKm()),
                settings.t("Набор высоты", "Elevation gain", "Augstuma pieaugums") to "${gain.toInt()} m",
            )
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                if (state == ActivityRecordingState.PAUSED) {
                    ActivityButton(settings.t("Продолжить", "Resume", "Turpināt"), Modifier.weight(1f)) { tracker.resume() }
                } else {
                    ActivityButton(settings.t("Пауза", "Pause", "Pauze"), Modifier.weight(1f)) { tracker.pause() }
                }
                HoldToFinishButton(settings, Modifier.weight(1f)) { tracker.finish() }
            }
        }
    }
}

/** Ends the recording only when held for its time; the colour shows that the hold is on. */
@Composable
private fun HoldToFinishButton(settings: AppSettings, modifier: Modifier, onFinish: () -> Unit) {
    val scope = rememberCoroutineScope()
    val isHolding = remember { mutableStateOf(false) }
    Box(
        modifier = modifier
            .background(if (isHolding.value) AppTheme.colors.ink else AppTheme.colors.accentRust, RoundedCornerShape(14.dp))
            .pointerInput(Unit) { awaitEachGesture { awaitHoldToFinish(scope, isHolding, onFinish) } }
            .padding(vertical = 12.dp, horizontal = 8.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            settings.t("Удерживайте для финиша", "Hold to finish", "Turiet, lai pabeigtu"),
            color = Color.White,
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Center,
        )
    }
}

fun setHoldToFinishHolding(isHolding: MutableState<Boolean>, value: Boolean) {
    isHolding.value = value
}

@Composable
private fun ActivityHistoryRow(activity: ApiActivitySummary, settings: AppSettings, onClick: () -> Unit) {
    ActivityCard(Modifier.clickable(onClick = onClick)) {
        Text(activity.title, color = AppTheme.colors.ink, fontSize = 16.sp, fontWeight = FontWeight.Bold)
        Text(
            listOfNotNull(
                categoryLabel(activity.categoryEnum, settings),
                activity.startedAt?.take(10),
                formatDistance(activity.distanceM),
                formatDuration(activity.durationS),
                if (activity.isPublic) settings.t("публичная", "public", "publiska") else settings.t("личная", "private", "privāta"),
            ).joinToString(" · "),
            color = AppTheme.colors.inkSecondary,
            fontSize = 13.sp,
        )
    }
}

@Composable
internal fun ActivityCard(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(AppTheme.colors.bgCard, RoundedCornerShape(AppTheme.cardRadius.dp))
            .then(modifier)
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        content = content,
    )
}

@Composable
internal fun ActivityButton(label: String, modifier: Modifier = Modifier, enabled: Boolean = true, onClick: () -> Unit) {
    Button(
        onClick = onClick,
        modifier = modifier.fillMaxWidth(),
        enabled = enabled,
        colors = ButtonDefaults.buttonColors(containerColor = AppTheme.colors.accentRust, contentColor = Color.White),
    ) { Text(label, fontWeight = FontWeight.SemiBold) }
}

/** Value-over-label cells, two to a row. */
@Composable
internal fun ActivityStats(vararg stats: Pair<String, String>) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        stats.toList().chunked(2).forEach { row ->
            Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                row.forEach { (label, value) ->
                    Column(Modifier.weight(1f)) {
                        Text(value, color = AppTheme.colors.ink, fontSize = 20.sp, fontWeight = FontWeight.Black)
                        Text(label, color = AppTheme.colors.inkSecondary, fontSize = 12.sp)
                    }
                }
                if (row.size == 1) Box(Modifier.weight(1f))
            }
        }
    }
}

internal fun categoryLabel(category: ActivityCategory, settings: AppSettings): String = when (category) {
    ActivityCategory.WALK -> settings.t("Прогулка", "Walk", "Pastaiga")
    ActivityCategory.HIKE -> settings.t("Поход", "Hike", "Pārgājiens")
    ActivityCategory.RUN -> settings.t("Бег", "Run", "Skriešana")
    ActivityCategory.BIKE -> settings.t("Велосипед", "Bike", "Velosipēds")
}

internal fun formatDistance(meters: Double): String = "%.2f km".format(meters / 1000.0)

internal fun formatDuration(seconds: Int): String = "%d:%02d:%02d".format(seconds / 3600, seconds % 3600 / 60, seconds % 60)

internal fun formatPace(secondsPerKm: Double): String =
    if (secondsPerKm <= 0.0) "—" else "%d:%02d /km".format(secondsPerKm.toInt() / 60, secondsPerKm.toInt() % 60)
