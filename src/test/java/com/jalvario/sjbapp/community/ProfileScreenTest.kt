/*
 * Exercises the profile tab against CommunityApi: sign-in through Google or Apple via a simulated
 * browser round trip, sign-out, account deletion, profile editing, avatar upload, linking a second
 * provider, and adding, chaining, editing and deleting bases and routes. setUp calls freshApp()
 * and hosts ProfileScreen. Each test then signs in either through the browser flow in signIn, or
 * by handing a fresh session token straight to CommunityAuth in signInAs. Actions scroll a node
 * into view before clicking it. Checks poll with waitUntil and compare both screen text and the
 * users stored in CommunityApi.
 */
package com.jalvario.sjbapp.community

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.jalvario.sjbapp.appContext
import com.jalvario.sjbapp.backend.CommunityApi
import com.jalvario.sjbapp.data.ApiClient
import com.jalvario.sjbapp.data.ApiConfig
import com.jalvario.sjbapp.freshApp
import com.jalvario.sjbapp.host
import com.jalvario.sjbapp.waitUntil
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import retrofit2.HttpException
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

/**
 * A narrow, short screen, so rows below the fold have to be scrolled to before they can be
 * clicked.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w320dp-h800dp")
class ProfileScreenTest {
    @get:Rule val rule = createEmptyComposeRule()
    /**
     * Kept from setUp so that followBrowser and the avatar test can read the intents the activity
     * started.
     */
    private lateinit var activity: ComponentActivity
    /**
     * A getter, so each use asks CommunityAuth.getInstance again instead of holding one instance.
     */
    private val auth get() = CommunityAuth.getInstance(appContext)

    @Before fun setUp() {
        freshApp()
        activity = host { ProfileScreen(it) }
    }

    /**
     * With substring set, a node matches when its text contains [text]. This lets a test check
     * that no row mentions a deleted city at all.
     */
    private fun shown(text: String, substring: Boolean = false) =
        rule.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty()

    private fun waitFor(text: String) = waitUntil { shown(text) }

    /** Waits out the field's debounce until its suggestion row with [country] shows, so later taps don't move. */
    private fun waitForSuggestion(country: String) = waitUntil { rule.mainClock.advanceTimeBy(100); shown(country) }

    /** Opens the page the app sent to the browser, as the browser would, and hands its redirect back. */
    private fun followBrowser(expectedUrl: String? = null) {
        // Lets the click's effects run, so the browser intent has been started before it is read.
        rule.waitForIdle()
        // Robolectric records started activities instead of launching them, and the recorded
        // intent's data is the page URL.
        val url = shadowOf(activity).nextStartedActivity.data.toString()
        // The URL check is skipped when null, as when linking a provider, where the test does not
        // fix the URL.
        expectedUrl?.let { assertEquals(it, url) }
        val page = URL(url).openConnection() as HttpURLConnection
        // Redirects are not followed, because the Location header itself is the result: it is
        // handed to handleRedirectUri as the browser would hand it to the app.
        page.instanceFollowRedirects = false
        auth.handleRedirectUri(Uri.parse(page.getHeaderField("Location")))
    }

    private fun signIn(provider: String) {
        rule.onNodeWithText("Войти через $provider").performClick()
        // The expected URL is the base URL plus auth/<provider in lower case>/login/mobile, for
        // example auth/google/login/mobile.
        followBrowser(ApiConfig.COMMUNITY_BASE_URL + "auth/${provider.lowercase()}/login/mobile")
        // A fresh account gets "Google" or "Apple" as first name and "Traveller" as last name, as
        // the edit test's fields show. This name appearing marks a finished sign-in.
        waitFor("$provider Traveller")
    }

    private fun signInAs(userId: String) {
        // Skips the browser: it creates a server session for an existing CommunityApi user and
        // passes its token in a callback URI straight to handleRedirectUri.
        auth.handleRedirectUri(Uri.parse("jalvario://community-auth?token=" + CommunityApi.newSession(CommunityApi.user(userId))))
        // The heading is shown in upper case, hence uppercase() on the expected text.
        waitFor("Мои базы и маршруты".uppercase())
    }

    /**
     * Scrolls first, because on the 800dp-high screen the node may lie outside the visible area.
     */
    private fun click(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()
    private fun clickIcon(label: String) = rule.onNodeWithContentDescription(label).performScrollTo().performClick()
    /** Types into the field that shows [fieldText]: its value, label or placeholder. */
    private fun type(fieldText: String, text: String) = rule.onNode(hasSetTextAction() and hasText(fieldText)).performTextReplacement(text)
    /**
     * Limits the match to nodes inside a dialog, since the same text may also exist on the page
     * behind it.
     */
    private fun clickInDialog(text: String) = rule.onNode(hasText(text) and hasAnyAncestor(isDialog())).performClick()

    /**
     * single fails if the Google sign-in created no user with this address, or more than one.
     */
    private fun googleUser() = CommunityApi.users.single { it.email == "google.user@example.org" }

    @Test
    fun signInWithGoogleOrAppleAndSignOut() {
        signIn("Google")
        click("Выйти")
        waitFor("Войти через Apple")
        signIn("Apple")
        rule.onNodeWithText("Вход через: Apple").assertExists()

        // A session the server no longer knows signs the tab out at the next call.
        CommunityApi.sessions.clear()
        // Any call that needs the session now fails. Adding a base is that call here, and the tab
        // falls back to the sign-in buttons.
        type("Город, где вы живёте", "Рига")
        clickIcon("Добавить базу")
        waitFor("Войти через Google")
    }

    @Test
    fun deleteAccountSignsOutAndTheOldTokenIsRefused() {
        signIn("Google")
        // Read before deleting, while the signed-in token is still held.
        val token = auth.token.value!!
        click("Удалить аккаунт")
        // Confirms the deletion in the dialog opened by the first click.
        rule.onNodeWithText("Удалить").performClick()
        waitFor("Войти через Google")
        // Calls the service directly with the old token. runCatching keeps the failure so its HTTP
        // code can be checked as 401.
        val refused = runCatching { runBlocking { ApiClient.service.getCommunityMe("Bearer $token", "ru") } }.exceptionOrNull()
        assertEquals(401, (refused as HttpException).code())
    }

    @Test
    fun editProfileSavesTheFieldsAndShowsATakenUsername() {
        signIn("Google")
        clickIcon("Изменить профиль")
        // Fields are found by their current value: after Google sign-in, the first and last name
        // fields hold "Google" and "Traveller". Empty fields such as the username are matched by
        // label instead.
        type("Google", "Gustavs")
        type("Traveller", "Kalns")
        type("Имя пользователя", "gus")
        type("О себе", "Поездами по Европе")
        type("Telegram", "gus_t")
        click("Сохранить")
        waitFor("Gustavs Kalns")
        listOf("@gus", "Поездами по Европе", "Telegram: gus_t").forEach { rule.onNodeWithText(it).assertExists() }

        clickIcon("Изменить профиль")
        // The username field now holds "gus". "anna" already belongs to another user, so the save
        // is refused.
        type("gus", "anna")
        click("Сохранить")
        waitFor("Имя пользователя «anna» уже занято")
        // The refused save leaves the shown username at its previous value.
        rule.onNodeWithText("@gus").assertExists()
    }

    @Test
    fun pickedAvatarIsSentAndShown() {
        signIn("Google")
        val image = Uri.parse("content://media/picked/avatar.png")
        // The picker's result URI is backed by a PNG from the app's resources, so reading it
        // through the content resolver gives real image bytes.
        shadowOf(appContext.contentResolver).registerInputStream(image, File("src/main/res/drawable/ic_apple_logo.png").inputStream())
        click("Сменить фото")
        rule.waitForIdle()
        // The click started an activity for result. Answering it with RESULT_OK and the image URI
        // plays the part of the picker.
        val pick = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(image))
        // Waits until the upload has reached the user (avatarB64 is set) and the photo is shown on
        // screen.
        waitUntil { googleUser().avatarB64 != null && rule.onAllNodes(hasContentDescription("Фото профиля")).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun linkingTheOtherProviderListsItAndShowsSuccess() {
        signIn("Google")
        click("Привязать Apple")
        // Linking starts the browser asynchronously, so the test waits for the intent before
        // followBrowser reads it.
        waitUntil { shadowOf(activity).peekNextStartedActivity() != null }
        followBrowser()
        waitFor("Аккаунт Apple привязан")
        waitFor("Вход через: Google, Apple")
        // Order matters: the linked provider is listed after the one used to sign in.
        assertEquals(listOf("google", "apple"), googleUser().providers)
    }

    @Test
    fun addABaseFromSuggestionsOrCandidatesAndAnUnknownCityShowsTheMessage() {
        signIn("Google")
        // A prefix gives suggestions from several countries; for "Вал" they include Венесуэла and
        // Испания.
        type("Город, где вы живёте", "Вал")
        waitForSuggestion("Венесуэла")
        rule.onNodeWithText("Испания").assertExists()

        type("Вал", "Париж")
        waitForSuggestion("Франция")
        // Adding while "Париж" is ambiguous shows candidates instead of saving. Picking the French
        // one saves a single base, and the other candidate disappears.
        clickIcon("Добавить базу")
        waitFor("Париж, США")
        click("Париж, Франция")
        waitUntil { googleUser().bases.size == 1 }
        waitUntil { !shown("Париж, США") && shown("Париж, Франция") }

        // A city the lookup cannot find shows the message, and the stored bases stay at one.
        type("Город, где вы живёте", "Атлантида")
        clickIcon("Добавить базу")
        waitFor("Город «Атлантида» не найден")
        assertEquals(1, googleUser().bases.size)
    }

    @Test
    fun aRouteChainFromABaseIsSavedAndListedInOrder() {
        signIn("Google")
        type("Город, где вы живёте", "Рига")
        waitForSuggestion("Латвия")
        clickIcon("Добавить базу")
        waitFor("Рига, Латвия")

        // The transport picked before adding a stop applies to that stop, as the line "→ Таллин ·
        // Автобус" shows.
        click("Автобус")
        type("Следующий город", "Таллин")
        waitForSuggestion("Эстония")
        click("Добавить остановку")
        waitFor("→ Таллин · Автобус")
        click("Самолёт")
        type("Следующий город", "Валенсия")
        waitForSuggestion("Венесуэла")
        // Saving with an ambiguous last city shows candidates, and choosing one completes the
        // chain.
        click("Сохранить маршрут")
        waitFor("Валенсия, Венесуэла")
        click("Валенсия, Испания")
        waitFor("→ Валенсия, Испания · Самолёт")

        // Collects every route line by its arrow prefix, in semantics tree order.
        val routes = rule.onAllNodes(hasText("→ ", substring = true)).fetchSemanticsNodes()
            .map { it.config[SemanticsProperties.Text].joinToString() }
        assertEquals(listOf("→ Таллин, Эстония · Автобус", "→ Валенсия, Испания · Самолёт"), routes)
        // The first stop starts at the base, so it has no fromRouteId. The second stop points at
        // the first, which forms the chain.
        val (tallinn, valencia) = googleUser().routes
        assertNull(tallinn.fromRouteId)
        assertEquals(tallinn.id, valencia.fromRouteId)
    }

    @Test
    fun editAndDeleteABaseAndARoute() {
        // Anna's account already holds a base in Рига and a route to Таллин, so this test edits
        // data that is already stored.
        signInAs("u-anna")
        clickIcon("Изменить Таллин")
        // Changes the route's transport to train in the dialog. The list line shows it once the
        // route is saved.
        clickInDialog("Поезд")
        clickInDialog("Сохранить")
        waitFor("→ Таллин, Эстония · Поезд")

        clickIcon("Изменить Рига")
        type("Рига", "Валенсия")
        waitForSuggestion("Венесуэла")
        clickInDialog("Сохранить")
        waitFor("Валенсия, Венесуэла")
        // The ambiguous new name shows its candidates inside the dialog.
        clickInDialog("Валенсия, Испания")
        waitFor("Валенсия, Испания")

        clickIcon("Удалить Таллин")
        waitUntil { !shown("Таллин", substring = true) }
        // After the route is deleted, the one route left has a null fromRouteId.
        assertNull(CommunityApi.user("u-anna").routes.single().fromRouteId)
        // Deleting the base, now named Валенсия, leaves no routes at all and shows the empty-state
        // text.
        clickIcon("Удалить Валенсия")
        waitFor("Пока нет ни одной базы")
        assertTrue(CommunityApi.user("u-anna").routes.isEmpty())
    }
}
