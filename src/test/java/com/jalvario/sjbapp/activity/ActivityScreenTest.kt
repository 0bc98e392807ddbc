/*
 * Tests the activity tab, the location tracker and the photo geotagger under Robolectric, with
 * simulated GPS fixes and a manually driven UI clock. A test signs in through the sign-in page,
 * hosts ActivityScreen, and drives a recording with fix, passTime and hold. It then checks the
 * tracker's state flows, the screen and the records kept by ActivityApi. Other tests save a hike
 * through the app's API client and work through its detail view, check that a signed-out user
 * triggers no calls, show server refusals, and place a photo without GPS by its time.
 */
package com.jalvario.sjbapp.activity

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Looper
import android.util.Base64
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isOn
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.onRoot
import androidx.exifinterface.media.ExifInterface
import com.jalvario.sjbapp.appContext
import com.jalvario.sjbapp.backend.ActivityApi
import com.jalvario.sjbapp.backend.CommunityApi
import com.jalvario.sjbapp.data.ActivityCategory
import com.jalvario.sjbapp.data.ApiActivityPhoto
import com.jalvario.sjbapp.data.ApiActivityPoint
import com.jalvario.sjbapp.data.ApiClient
import com.jalvario.sjbapp.data.ApiCreateActivityRequest
import com.jalvario.sjbapp.freshApp
import com.jalvario.sjbapp.host
import com.jalvario.sjbapp.signInThroughStandIn
import java.awt.image.BufferedImage
import java.io.File
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Date
import java.util.Locale
import javax.imageio.ImageIO
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.osmdroid.views.MapView
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment.getApplication
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ActivityScreenTest {
    @get:Rule val rule = createEmptyComposeRule()

    private val application get() = getApplication()
    private val tracker get() = ActivityLocationTracker.getInstance(appContext)
    /**
     * Each fix is stamped with this value, which then moves on by 10 s, so fixes in a test are
     * strictly increasing in time.
     */
    private var fixTime = 1_700_000_000_000L

    @Before fun setUp() = freshApp()

    private fun grantLocation() = shadowOf(application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)

    /** A GPS fix 10 s after the last one, about 15 m further north and 2 m higher per step of [step], times [scale]. */
    private fun fix(step: Int, scale: Double = 1.0) {
        // One step adds 0.000135° of latitude, about 15 m at 111 km per degree, and 2 m of
        // altitude; scale 0.1 shrinks this to about 1.5 m and 0.2 m.
        val location = Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 56.95 + step * 0.000135 * scale; longitude = 24.1; altitude = 10.0 + step * 2 * scale; accuracy = 5f; time = fixTime
            // The elapsed-realtime stamp comes from the same milliseconds (×1,000,000 for
            // nanoseconds), so both clocks of a fix agree.
            elapsedRealtimeNanos = fixTime * 1_000_000
        }
        fixTime += 10_000
        // Hands the fix to the location manager's registered listeners; the idle after it runs
        // their callbacks on the main looper.
        shadowOf(appContext.getSystemService(LocationManager::class.java)).simulateLocation(location)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The tracker's clock is the wall clock, its timer ticks on the main looper: both move on by a second. */
    private fun passTime() {
        // The sleep moves the wall clock on by more than a second; idleFor then runs the timer
        // ticks due in the next 2 s.
        Thread.sleep(1_100)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        rule.waitForIdle()
    }

    /** Holds the finish button down for [millis] of the UI clock. */
    private fun hold(millis: Long) {
        val button = rule.onNodeWithText("Удерживайте для финиша").performScrollTo()
        // With auto-advance off, the press lasts exactly millis of UI time, however long the test
        // thread takes.
        rule.mainClock.autoAdvance = false
        button.performTouchInput { down(center) }
        rule.mainClock.advanceTimeBy(millis)
        // A full hold ends the recording and the button with it: the finger lifts off the screen.
        rule.onRoot().performTouchInput { up() }
        rule.mainClock.autoAdvance = true
        rule.waitForIdle()
    }

    /**
     * With substring set, part of a longer message is enough to match.
     */
    private fun waitFor(text: String, substring: Boolean = false) =
        rule.waitUntil(5000) { rule.onAllNodes(hasText(text, substring = substring)).fetchSemanticsNodes().isNotEmpty() }

    /** A small JPEG carrying [lat]/[lon] in its GPS EXIF. */
    private fun jpegWithGps(lat: Double, lon: Double): File {
        val file = File(appContext.cacheDir, "photo.jpg")
        // A blank 40×30 image is enough; only the EXIF written next matters.
        ImageIO.write(BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", file)
        ExifInterface(file.path).apply { setLatLong(lat, lon); saveAttributes() }
        return file
    }

    /**
     * Walks the view tree depth-first and collects every osmdroid MapView, since the map lives in
     * a classic view inside the Compose hierarchy.
     */
    private fun mapViews(view: View): List<MapView> = when (view) {
        is MapView -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { mapViews(view.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun recordsAfterThePermissionPausesResumesAndFinishesOnlyOnAFullHold() {
        signInThroughStandIn()
        val activity = host { ActivityScreen(it) }
        rule.onNodeWithText("Старт").performClick()
        rule.waitForIdle()
        val request = shadowOf(activity).lastRequestedPermission
        assertTrue(Manifest.permission.ACCESS_FINE_LOCATION in request.requestedPermissions)
        // Answers the permission request with a denial for each requested permission, as the
        // system dialog would.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_DENIED })
        waitFor("Нет доступа к геолокации", substring = true)
        // A denial must leave the tracker idle, not recording.
        assertEquals(ActivityRecordingState.IDLE, tracker.state.value)

        grantLocation()
        rule.onNodeWithText("Прогулка").performClick()
        rule.onNodeWithText("Старт").performClick()
        rule.waitForIdle()
        assertEquals(ActivityTrackingService::class.java.name, shadowOf(application).nextStartedService.component!!.className)
        // The service is built and given a start command by hand, which makes it post its
        // foreground notification.
        val service = Robolectric.buildService(ActivityTrackingService::class.java).create().startCommand(0, 1).get()
        assertNotNull(shadowOf(service).lastForegroundNotification)
        (0..3).forEach { fix(it) }
        passTime()
        assertTrue(tracker.distanceMeters.value > 30 && tracker.elapsedSeconds.value >= 1)
        // The screen shows exactly what the formatters make of the tracker's current values.
        rule.onNodeWithText(formatDistance(tracker.distanceMeters.value)).assertExists()
        rule.onNodeWithText(formatDuration(tracker.elapsedSeconds.value)).assertExists()

        rule.onNodeWithText("Пауза").performScrollTo().performClick()
        val walked = tracker.distanceMeters.value
        val timed = tracker.elapsedSeconds.value
        // A fix and a second passing while paused must change neither distance nor time.
        fix(4)
        passTime()
        assertEquals(timed, tracker.elapsedSeconds.value)
        assertEquals(walked, tracker.distanceMeters.value, 0.0)

        rule.onNodeWithText("Продолжить").performScrollTo().performClick()
        fix(5)
        passTime()
        assertTrue(tracker.elapsedSeconds.value > timed && tracker.distanceMeters.value > walked)
        rule.onNodeWithText(formatDistance(tracker.distanceMeters.value)).assertExists()
        rule.onNodeWithText(formatDuration(tracker.elapsedSeconds.value)).assertExists()

        // A 300 ms hold is too short to finish, and a 1300 ms one finishes, so the finish
        // threshold lies between them.
        hold(300)
        assertEquals(ActivityRecordingState.RECORDING, tracker.state.value)
        hold(1_300)
        assertEquals(ActivityRecordingState.FINISHED, tracker.state.value)
        rule.onNodeWithText("Сохранить активность").assertExists()
        // Finishing stops the tracking service started earlier.
        assertEquals(ActivityTrackingService::class.java.name, shadowOf(application).nextStoppedService.component!!.className)
    }

    @Test
    fun stepsUnderTheThresholdsStillAddUpToDistanceAndClimb() {
        grantLocation()
        tracker.beginRecording(ActivityCategory.WALK)
        // About 1.5 m on and 0.2 m up per fix: no single step passes the 2 m or the 1 m threshold.
        (0..10).forEach { fix(it, scale = 0.1) }
        assertTrue(tracker.distanceMeters.value.toString(), tracker.distanceMeters.value > 12)
        assertTrue(tracker.elevationGainMeters.value.toString(), tracker.elevationGainMeters.value > 1)
    }

    /** Records a short walk and ends it with a full hold, leaving the save form on screen. */
    private fun recordWalk() {
        grantLocation()
        rule.onNodeWithText("Старт").performClick()
        rule.waitForIdle()
        (0..4).forEach { fix(it) }
        hold(1_300)
    }

    @Test
    fun savesTitleCategoryVisibilityAndAGeotaggedPhoto() {
        signInThroughStandIn()
        val activity = host { ActivityScreen(it) }
        recordWalk()
        rule.onNode(hasSetTextAction()).performTextInput("Вечерний забег")
        rule.onNodeWithText("Бег").performClick()
        // The form's only toggle is the visibility, and turning it on saves the walk as public
        // ("true" below).
        rule.onNode(isToggleable()).performClick()
        rule.onNodeWithText("Добавить фото").performScrollTo().performClick()
        rule.waitForIdle()
        val picker = shadowOf(activity).nextStartedActivityForResult
        // Returns the picked photo as a file URI, as the picker would, with its EXIF placing it at
        // 56.9496/24.1052.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(jpegWithGps(56.9496, 24.1052))))
        rule.waitUntil(5000) { rule.onAllNodes(hasContentDescription("Фото 1")).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("Сохранить").performScrollTo().performClick()

        waitFor("Старт")
        rule.onNodeWithText("Вечерний забег").assertExists()
        val saved = ActivityApi.activities.single().detail
        assertEquals(listOf("Вечерний забег", "run", "true"), listOf(saved.title, saved.category, "${saved.isPublic}"))
        assertEquals(5, saved.points.size)
        val photo = saved.photos.single()
        // The photo's position comes from its EXIF, within 1e-4 degrees.
        assertEquals(56.9496, photo.lat!!, 1e-4)
        assertEquals(24.1052, photo.lon!!, 1e-4)
        assertEquals(saved.id, ActivityManager.getInstance(appContext).activities.value.first().id)
        assertEquals(ActivityRecordingState.IDLE, tracker.state.value)
    }

    /** Saves a hike with a photo at 56.96/24.11 through the app's own API client. */
    private fun savedHike(token: String): String = runBlocking {
        // Six points 0.002° apart, about 220 m each, one minute apart, climbing 5 m per point.
        val points = (0..5).map { ApiActivityPoint(56.95 + it * 0.002, 24.1, 10.0 + it * 5, it * 60.0) }
        // The image's own EXIF says 0/0, but the request gives 56.96/24.11, and the detail map
        // must place the photo there.
        val photo = ApiActivityPhoto(Base64.encodeToString(jpegWithGps(0.0, 0.0).readBytes(), Base64.NO_WRAP), 56.96, 24.11)
        val request = ApiCreateActivityRequest("hike", "Утренний поход", false, 1100.0, 300, 25.0, "2026-05-01T08:00:00Z", "2026-05-01T08:05:00Z", points, listOf(photo))
        ApiClient.service.createActivity("Bearer $token", request).id
    }

    /**
     * Finds a text field by its current text or label and scrolls it into view.
     */
    private fun field(label: String) = rule.onNode(hasSetTextAction() and hasText(label)).performScrollTo()

    @Test
    fun historyOpensTheDetailWhereRenameVisibilityLikeCommentsAndDeleteWork() {
        val id = savedHike(signInThroughStandIn())
        val activity = host { ActivityScreen(it) }
        waitFor("Утренний поход")
        rule.onNodeWithText("Утренний поход").performClick()
        waitFor("Переименовать")
        val map = mapViews(activity.window.decorView).single()
        // Two endpoint dots are expected on the map, one for each end of the track.
        assertEquals(2, map.overlays.count { it is EndpointDotOverlay })
        val placed = map.overlays.filterIsInstance<PhotoDotsOverlay>().single().photos.single()
        assertEquals(listOf(56.96, 24.11), listOf(placed.lat, placed.lon))
        rule.onNodeWithText("Высота").assertExists()
        rule.onNodeWithText("Профиль скорости").assertExists()
        rule.onNodeWithContentDescription("Фото 1").assertExists()

        // Renaming to an empty title keeps the old title, both on screen and on the server.
        field("Утренний поход").performTextClearance()
        rule.onNodeWithText("Переименовать").performScrollTo().performClick()
        rule.waitForIdle()
        rule.onNodeWithText("Утренний поход").assertExists()
        assertEquals("Утренний поход", ActivityApi.activities.single().detail.title)
        field("Название").performTextInput("Поход к морю")
        rule.onNodeWithText("Переименовать").performScrollTo().performClick()
        rule.waitUntil(5000) { ActivityApi.activities.single().detail.title == "Поход к морю" }
        waitFor("Поход к морю")

        // Turning the toggle on makes the hike public, which the server record must then show.
        rule.onNode(isToggleable()).performScrollTo().performClick()
        rule.waitUntil(5000) { rule.onAllNodes(isOn()).fetchSemanticsNodes().isNotEmpty() }
        assertTrue(ActivityApi.activities.single().detail.isPublic)

        rule.onNodeWithContentDescription("Нравится").performScrollTo().performClick()
        // After a like, the count "1" appears on screen, and the server holds one liker.
        waitFor("1")
        assertEquals(1, ActivityApi.activities.single().likers.size)

        field("Комментарий").performTextInput("Красивый маршрут")
        rule.onNodeWithText("Отправить").performScrollTo().performClick()
        waitFor("Красивый маршрут")
        rule.onNodeWithContentDescription("Удалить комментарий").performScrollTo().performClick()
        rule.waitUntil(5000) { rule.onAllNodes(hasText("Красивый маршрут")).fetchSemanticsNodes().isEmpty() }
        assertTrue(ActivityApi.activities.single().detail.comments.isEmpty())

        // Deleting the only activity leaves the empty-history message and no record on the server.
        rule.onNodeWithText("Удалить активность").performScrollTo().performClick()
        waitFor("Сохранённых активностей пока нет.")
        assertTrue(ActivityApi.activities.none { it.detail.id == id })
    }

    @Test
    fun signedOutTheTabAsksForSignInAndCallsNothing() {
        host { ActivityScreen(it) }
        rule.onNodeWithText("войдите во вкладке «Профиль»", substring = true).assertExists()
        rule.onNodeWithText("Старт").assertDoesNotExist()
        // Signed out, the tab must not send a single request to the activity API.
        assertEquals(0, ActivityApi.requests)
    }

    @Test
    fun refusalsOfTheServerAreShown() {
        savedHike(signInThroughStandIn())
        host { ActivityScreen(it) }
        waitFor("Утренний поход")
        // Clearing the server's activities makes opening the detail fail with the server's
        // "activity not found".
        ActivityApi.activities.clear()
        rule.onNodeWithText("Утренний поход").performClick()
        waitFor("activity not found")
        // Clearing the sessions makes the list reload, after going back, fail with "session
        // expired".
        CommunityApi.sessions.clear()
        rule.onNodeWithContentDescription("Назад").performClick()
        waitFor("session expired")
    }

    @Test
    fun aPhotoWithoutGpsIsPlacedByItsTimeOnTheTrackOrNowhere() {
        // The track starts at this time, with points at 0 s and 600 s from it.
        val start = 1_700_000_000_000L
        val points = listOf(ApiActivityPoint(56.0, 24.0, t = 0.0), ApiActivityPoint(56.1, 24.1, t = 600.0))
        val file = jpegWithGps(0.0, 0.0)
        fun shotAt(millis: Long): Pair<Double, Double>? {
            ExifInterface(file.path).apply {
                // Removing the GPS latitude leaves the photo with no position of its own, only its
                // capture time.
                setAttribute(ExifInterface.TAG_GPS_LATITUDE, null)
                setAttribute(ExifInterface.TAG_DATETIME_ORIGINAL, SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US).format(Date(millis)))
                saveAttributes()
            }
            return ActivityPhotoGeoTagger.locate(appContext, Uri.fromFile(file), start, points)
        }
        // Taken 500 s in, 100 s from the 600 s point, the photo lands on that point exactly, not
        // on a position between the two.
        assertEquals(56.1 to 24.1, shotAt(start + 500_000))
        // Taken 900 s in, 300 s past the track's last point, the photo gets no position.
        assertNull(shotAt(start + 900_000))
    }
}
