/*
 * Drives MainActivity under Robolectric against the backend started and reset by freshApp. The
 * tests check the tab bar and tabs keeping their state, push slugs at launch and while running,
 * sign-in redirects handed back as intents, and language and colour changes. Each test launches
 * the activity itself, finds tabs by role and text, and polls the main looper until the expected
 * text appears.
 */
package com.jalvario.sjbapp

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.net.Uri
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.jalvario.sjbapp.push.PushNotificationManager
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.net.HttpURLConnection
import java.net.URL

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h900dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MainActivityTest {
    /**
     * An empty rule: each test builds its own activity, and the rule only finds and clicks nodes.
     */
    @get:Rule val rule = createEmptyComposeRule()

    /**
     * Runs before every test, so settings, auth, push and activity singletons and the backend data
     * all start new.
     */
    @Before fun setUp() = freshApp()

    /**
     * setClass points any given intent, including the bare push intents, at MainActivity; setup()
     * takes the activity through create, start and resume.
     */
    private fun launch(intent: Intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)): ActivityController<MainActivity> =
        Robolectric.buildActivity(MainActivity::class.java, intent.setClass(appContext, MainActivity::class.java)).setup()

    /**
     * Counts matches instead of asserting, so it can be polled by waitUntil without throwing.
     */
    private fun shows(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    /**
     * Requiring Role.Tab keeps a tab label apart from the same words elsewhere, such as the notes
     * top bar title "Заметки".
     */
    private fun tab(label: String) = rule.onNode(hasText(label) and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab))

    @Test
    fun startsOnNotesWithFiveTabsThatKeepTheirState() {
        launch()
        // The first load gets a longer 20 s wait than later steps.
        waitUntil(20_000) { shows("Европа") }
        listOf("Заметки", "Сообщество", "Активность", "Профиль", "Настройки").forEach { tab(it).assertExists() }
        tab("Билеты").assertDoesNotExist()
        // Opening a region here and finding its countries again at the end shows that the notes
        // stack outlives visits to every other tab.
        rule.onNodeWithText("Европа").performClick()
        waitUntil { shows("Латвия") }

        tab("Сообщество").performClick()
        waitUntil { shows("РЕЙТИНГ") }
        tab("Активность").performClick()
        waitUntil { shows("Чтобы записывать и сохранять активности, войдите во вкладке «Профиль».") }
        tab("Профиль").performClick()
        waitUntil { shows("Войти через Google") }
        tab("Настройки").performClick()
        waitUntil { shows("ОФОРМЛЕНИЕ") }
        tab("Заметки").performClick()
        waitUntil { shows("Латвия") }
    }

    @Test
    fun aPushSlugOpensItsNoteOnceAtStartAndWhileRunning() {
        // The slug arrives in the launch intent, and its note's text appearing means the app
        // opened it directly.
        val controller = launch(Intent().putExtra(PushNotificationManager.EXTRA_SLUG, "tokyo"))
        waitUntil(20_000) { shows("Сакура и ночные кварталы.") }
        // Once shown, the pending slug is cleared, so it does not open a second time.
        assertNull(PushNotificationManager.getInstance(appContext).pendingNoteSlug.value)

        tab("Настройки").performClick()
        waitUntil { shows("ОФОРМЛЕНИЕ") }
        // A push while the settings tab is showing must still bring up the note.
        controller.newIntent(Intent().putExtra(PushNotificationManager.EXTRA_SLUG, "prague"))
        waitUntil { shows("Мосты, холмы и пивные.") }
        assertNull(PushNotificationManager.getInstance(appContext).pendingNoteSlug.value)
    }

    @Test
    fun theSignInRedirectReachesTheRunningActivity() {
        val controller = launch()
        tab("Профиль").performClick()
        rule.onNodeWithText("Войти через Google").performClick()
        rule.waitForIdle()
        // Opens the page the sign-in button started without following redirects, so the Location
        // header is the redirect the browser would have handed back.
        val page = URL(shadowOf(controller.get()).nextStartedActivity.data.toString()).openConnection() as HttpURLConnection
        page.instanceFollowRedirects = false
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(page.getHeaderField("Location"))))
        waitUntil { shows("Google Traveller") }

        // A link-success redirect for another provider reaches the same running activity and shows
        // its confirmation.
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("jalvario://community-auth?link=success&provider=apple")))
        waitUntil { shows("Аккаунт Apple привязан") }
    }

    @Test
    fun languageRelabelsAndAppearanceRecoloursTheBar() {
        val controller = launch()
        tab("Настройки").performClick()
        // Switching the language relabels every tab at once, with no restart.
        rule.onNodeWithText("English").performScrollTo().performClick()
        listOf("Notes", "Community", "Activity", "Profile", "Settings").forEach { tab(it).assertExists() }

        // Draws the whole window into a bitmap and returns the HSV value (brightness, 0 to 1) of
        // the pixel 2 px from the left and 4 px from the bottom, inside the bottom bar.
        fun barBrightness(): Float {
            rule.waitForIdle()
            val view = controller.get().window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            val hsv = FloatArray(3)
            Color.colorToHSV(bitmap.getPixel(2, view.height - 4), hsv)
            return hsv[2]
        }
        rule.onNodeWithText("Light").performScrollTo().performClick()
        val light = barBrightness()
        rule.onNodeWithText("Dark").performScrollTo().performClick()
        val dark = barBrightness()
        // Light must be clearly bright and dark clearly dark. The message carries both readings
        // when it fails.
        assertTrue("light $light, dark $dark", light > 0.8f && dark < 0.3f)
    }
}
