package com.jalvario.sjbapp

import android.net.Uri
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.snapshots.Snapshot
import androidx.test.core.app.ApplicationProvider
import com.jalvario.sjbapp.activity.ActivityLocationTracker
import com.jalvario.sjbapp.activity.ActivityManager
import com.jalvario.sjbapp.backend.StubBackend
import com.jalvario.sjbapp.community.CommunityAuth
import com.jalvario.sjbapp.data.ApiConfig
import com.jalvario.sjbapp.community.LocalCommunityAuth
import com.jalvario.sjbapp.push.PushNotificationManager
import com.jalvario.sjbapp.settings.AppSettings
import com.jalvario.sjbapp.settings.LocalAppSettings
import com.jalvario.sjbapp.ui.theme.SJBAppTheme
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.net.HttpURLConnection
import java.net.URL

/** Starts the backend stand-in (once), back at its seed data, with the app's singletons new. */
fun freshApp() {
    // A state write outside any composition in an earlier test would otherwise keep Compose busy.
    Snapshot.sendApplyNotifications()
    // Reset follows start so each test begins from the seed data, whatever an earlier test wrote
    // to the backend.
    StubBackend.start()
    StubBackend.reset()
    forgetSingletons()
}

/** Drops the app's singletons, as a restart of the process would. */
fun forgetSingletons() {
    // Each of these classes holds its singleton in a static field named "instance"; clearing it by
    // reflection keeps one test's state out of the next.
    for (type in listOf(AppSettings::class.java, CommunityAuth::class.java, PushNotificationManager::class.java, ActivityManager::class.java)) {
        type.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    }
    // The tracker holds its singleton under "INSTANCE", so it is cleared on its own.
    ActivityLocationTracker::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
}

val appContext: android.content.Context get() = ApplicationProvider.getApplicationContext()

/** Hosts [content] as MainActivity does: settings and community auth provided, inside the theme. */
fun host(content: @Composable (AppSettings) -> Unit): ComponentActivity {
    val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
    val settings = AppSettings.getInstance(activity)
    activity.setContent {
        CompositionLocalProvider(
            LocalAppSettings provides settings,
            LocalCommunityAuth provides CommunityAuth.getInstance(activity),
        ) {
            // Collected as state so that a colour-scheme change made during a test re-themes the
            // hosted content.
            val scheme by settings.colorScheme.collectAsState()
            SJBAppTheme(colorScheme = scheme) { content(settings) }
        }
    }
    return activity
}

/** Runs the main looper until [done] holds; work on other threads gets the time it needs. */
fun waitUntil(timeoutMs: Long = 5000, done: () -> Boolean) {
    // The deadline uses the wall clock, because network calls on other threads do not advance with
    // the paused main looper.
    val end = System.currentTimeMillis() + timeoutMs
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out waiting" }
        // idle() runs only what is already posted to the main looper; the sleep gives background
        // threads time to post their results.
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
}

/** Signs in through the stand-in's Google sign-in page, as the browser hands its redirect back. */
fun signInThroughStandIn(): String {
    val page = URL(ApiConfig.COMMUNITY_BASE_URL + "auth/google/login/mobile").openConnection() as HttpURLConnection
    // Left to follow it, the connection would chase the redirect; the Location header is the URI
    // the browser hands back to the app.
    page.instanceFollowRedirects = false
    val auth = CommunityAuth.getInstance(appContext)
    auth.handleRedirectUri(Uri.parse(page.getHeaderField("Location")))
    // Fails the test at once if the redirect carried no token.
    return auth.token.value!!
}
