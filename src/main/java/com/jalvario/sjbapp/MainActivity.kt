/*
 * Starts the app by getting the shared settings, community auth and push manager, passing them the
 * incoming intent, and then showing RootScreen inside a theme that follows the settings' color
 * scheme. Intents are handled in both onCreate and onNewIntent, so redirect URIs and notification
 * taps reach the same handlers whether the activity is new or already running. Settings and auth
 * reach composables through composition locals.
 */
package com.jalvario.sjbapp

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import com.jalvario.sjbapp.community.CommunityAuth
import com.jalvario.sjbapp.community.LocalCommunityAuth
import com.jalvario.sjbapp.push.PushNotificationManager
import com.jalvario.sjbapp.settings.AppSettings
import com.jalvario.sjbapp.settings.LocalAppSettings
import com.jalvario.sjbapp.ui.theme.SJBAppTheme

class MainActivity : ComponentActivity() {

    private lateinit var communityAuth: CommunityAuth
    private lateinit var pushManager: PushNotificationManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()

        val settings = AppSettings.getInstance(applicationContext)
        communityAuth = CommunityAuth.getInstance(applicationContext)
        pushManager = PushNotificationManager.getInstance(applicationContext)

        // Only intents with a data URI are passed on as auth redirects.
        intent?.data?.let { communityAuth.handleRedirectUri(it) }
        pushManager.handleNotificationIntent(intent)
        pushManager.registerIfPreviouslyEnabled()

        setContent {
            CompositionLocalProvider(
                LocalAppSettings provides settings,
                LocalCommunityAuth provides communityAuth,
            ) {
                // Collecting as state recomposes the theme whenever the color scheme changes.
                val colorScheme by settings.colorScheme.collectAsState()
                SJBAppTheme(colorScheme = colorScheme) {
                    RootScreen(settings = settings)
                }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent, so later reads of intent return this one instead of the
        // launch intent.
        setIntent(intent)
        intent.data?.let { communityAuth.handleRedirectUri(it) }
        pushManager.handleNotificationIntent(intent)
    }
}
