/*
 * Robolectric Compose tests of the settings screen: that a chosen language and colour scheme apply
 * at once and can still be read after forgetSingletons, that the notifications switch registers
 * and removes the push token the backend holds in PushApi.tokens, that a denied permission leaves
 * it off, and how friendlyErrorMessage words errors. freshApp runs before each test, and host
 * shows SettingsScreen with the app settings it passes in. Where a value must survive, the test
 * calls forgetSingletons and then reads it through a new getInstance.
 */
package com.jalvario.sjbapp.settings

import android.Manifest
import android.content.pm.PackageManager
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.jalvario.sjbapp.appContext
import com.jalvario.sjbapp.backend.PushApi
import com.jalvario.sjbapp.data.ApiClient
import com.jalvario.sjbapp.data.PushTokenBody
import com.jalvario.sjbapp.data.friendlyErrorMessage
import com.jalvario.sjbapp.forgetSingletons
import com.jalvario.sjbapp.freshApp
import com.jalvario.sjbapp.host
import com.jalvario.sjbapp.push.PushNotificationManager
import com.jalvario.sjbapp.ui.theme.AppColorsDark
import com.jalvario.sjbapp.ui.theme.AppColorsLight
import com.jalvario.sjbapp.ui.theme.AppTheme
import com.jalvario.sjbapp.waitUntil
import kotlinx.coroutines.runBlocking
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import retrofit2.HttpException
import retrofit2.Response

@RunWith(RobolectricTestRunner::class)
class SettingsScreenTest {
    @get:Rule val rule = createEmptyComposeRule()

    @Before fun setUp() = freshApp()

    @Test
    fun languageRelabelsAtOnceAndIsKept() {
        host { SettingsScreen(it) }
        rule.onNodeWithText("Настройки").assertExists()
        // Choosing English relabels the title and the upper-case section header straight away.
        rule.onNodeWithText("English").performScrollTo().performClick()
        rule.onNodeWithText("Settings").assertExists()
        rule.onNodeWithText("APPEARANCE").assertExists()
        rule.onNodeWithText("Latviešu").performScrollTo().performClick()
        rule.onNodeWithText("Iestatījumi").assertExists()
        forgetSingletons()
        // After forgetSingletons, getInstance must still report Latvian, the last language chosen.
        assertEquals(AppLanguage.LV, AppSettings.getInstance(appContext).language.value)
    }

    @Test
    fun appearanceRecoloursAndIsKept() {
        var paper = Color.Unspecified
        // paper is reassigned on every recomposition, so after waiting for idle it holds the
        // palette that is currently applied.
        host { paper = AppTheme.colors.bgPaper; SettingsScreen(it) }
        rule.onNodeWithText("Тёмная").performClick()
        rule.waitForIdle()
        assertEquals(AppColorsDark.bgPaper, paper)
        rule.onNodeWithText("Светлая").performClick()
        rule.waitForIdle()
        assertEquals(AppColorsLight.bgPaper, paper)
        forgetSingletons()
        assertEquals(AppColorScheme.LIGHT, AppSettings.getInstance(appContext).colorScheme.value)
    }

    @Test
    fun notificationsRegisterAndUnregisterTheToken() {
        // With the permission already granted, turning notifications on registers without a
        // permission request.
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        host { SettingsScreen(it) }
        val switch = rule.onNode(isToggleable())
        switch.assertIsOff().performClick()
        waitUntil { PushApi.tokens.isNotEmpty() }
        switch.assertIsOn()
        // The single registered token is recorded under the platform value "android".
        assertEquals("android", PushApi.tokens.values.single())
        switch.performClick()
        waitUntil { PushApi.tokens.isEmpty() }
        switch.assertIsOff()

        // Enabled before a restart: the next start registers again.
        PushNotificationManager.getInstance(appContext).onPermissionResolved(true)
        waitUntil { PushApi.tokens.isNotEmpty() }
        PushApi.tokens.clear()
        forgetSingletons()
        // After the recorded tokens are cleared and singletons forgotten, a new manager must
        // register again, so the enabled state has to outlive the old instance.
        PushNotificationManager.getInstance(appContext).registerIfPreviouslyEnabled()
        waitUntil { PushApi.tokens.isNotEmpty() }
    }

    @Test
    fun deniedPermissionLeavesNotificationsOff() {
        // No permission is granted in this test, so the click leads to a permission request.
        val activity = host { SettingsScreen(it) }
        rule.onNode(isToggleable()).performClick()
        rule.waitForIdle()
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, request.requestedPermissions.single())
        // The denial is delivered by hand through the activity's permission callback.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        rule.waitForIdle()
        rule.onNode(isToggleable()).assertIsOff()
        assertFalse(PushNotificationManager.getInstance(appContext).isEnabled.value)
        assertTrue(PushApi.tokens.isEmpty())
    }

    @Test
    fun friendlyErrorMessageShowsTheServersTextOrTheStatus() {
        val settings = AppSettings.getInstance(appContext)
        val serverError = runCatching {
            // Unregistering a token that was never registered makes the server fail the call; the
            // exception is kept for the check below.
            runBlocking { ApiClient.service.unregisterPushToken(PushTokenBody("android", "never-registered")) }
        }.exceptionOrNull()!!
        // When the error response carries a message, friendlyErrorMessage shows that message.
        assertEquals("token not registered", friendlyErrorMessage(serverError, settings))
        // A 502 with an empty body has no message, so the Russian fallback names the status code
        // instead.
        val bare = HttpException(Response.error<Any>(502, "".toResponseBody()))
        assertEquals("Сервер ответил ошибкой (502)", friendlyErrorMessage(bare, settings))
    }
}
