/*
 * Covers the flight search screen against StubBackend. It tests one-way search with sorting,
 * airline and departure-time filters and buying; widening an empty direct search to flights with
 * stops and filtering by layover airport; round trips that combine an outbound and a return into
 * one booking; restoring the form from saved state mid-search; and input and server errors in
 * English. Each test hosts FlightsScreen, fills the form through helpers that first scroll every
 * enclosing list to the node, and waits on result text. Purchases are checked through the
 * ACTION_VIEW intent the screen starts, and races are staged by acting inside
 * synchronized(StubBackend).
 */
package com.jalvario.sjbapp.flights

import android.content.Intent
import android.os.Parcel
import androidx.activity.ComponentActivity
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.LocalSaveableStateRegistry
import androidx.compose.runtime.saveable.SaveableStateRegistry
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.unit.toSize
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.jalvario.sjbapp.appContext
import com.jalvario.sjbapp.backend.StubBackend
import com.jalvario.sjbapp.freshApp
import com.jalvario.sjbapp.host
import com.jalvario.sjbapp.settings.AppLanguage
import com.jalvario.sjbapp.settings.AppSettings
import com.jalvario.sjbapp.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FlightsScreenTest {
    @get:Rule val rule = createEmptyComposeRule()

    @Before fun setUp() = freshApp()

    /** FlightsScreen as the "flights" route hosts it. */
    private fun showFlights(): ComponentActivity = host { settings ->
        val nav = rememberNavController()
        // A single-route NavHost, so the screen gets a real NavController.
        NavHost(nav, startDestination = "flights") { composable("flights") { FlightsScreen(nav, settings) } }
    }

    /** Scrolls each list around the node, outermost first, to show it: the results scroll inside the form. */
    private fun SemanticsNodeInteraction.reveal(): SemanticsNodeInteraction {
        // Collects every ancestor that can scroll, walking up from the node's parent, so the list
        // runs innermost first.
        val lists = generateSequence(fetchSemanticsNode().parent) { it.parent }.filter { SemanticsActions.ScrollBy in it.config }
        // Reversed so the outermost list scrolls first and brings the inner list on screen before
        // the inner list is asked to scroll.
        for (list in lists.toList().reversed()) {
            // The node is fetched again on each pass because the previous scroll moved it. Its
            // centre is taken in root coordinates.
            val node = fetchSemanticsNode().let { Rect(it.positionInRoot, it.size.toSize()) }.center
            val viewport = list.boundsInRoot.center
            // Scrolls by the offset from the list's centre to the node's centre. For example, a
            // node at y=900 in a list centred at y=400 scrolls by 500, which brings it to the
            // middle.
            rule.runOnIdle { list.config[SemanticsActions.ScrollBy].action!!(node.x - viewport.x, node.y - viewport.y) }
        }
        return this
    }

    /**
     * performTextInput appends to the field's current text rather than replacing it.
     */
    private fun type(label: String, text: String) = rule.onNodeWithText(label).reveal().performTextInput(text)
    private fun click(text: String) = rule.onNodeWithText(text).reveal().performClick()
    private fun waitFor(text: String) = waitUntil { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
    /**
     * Returns the first text of each node containing [suffix], in tree order. It is used to read
     * prices such as "2500 CZK" in their displayed order.
     */
    private fun texts(suffix: String) = rule.onAllNodes(hasText(suffix, substring = true)).fetchSemanticsNodes()
        .map { it.config[SemanticsProperties.Text].first().text }

    /**
     * Takes the next started activity, checks that it is a view intent, and returns its URL.
     */
    private fun openedUrl(activity: ComponentActivity): String {
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        return intent.dataString!!
    }

    private fun search(from: String, to: String, date: String) {
        type("Откуда", from)
        type("Куда", to)
        type("Дата вылета", date)
        click("Найти билеты")
    }

    @Test
    fun oneWaySearchFiltersSortsAndBuys() {
        val activity = showFlights()
        click("В одну сторону")
        search("PRG", "RIX", "2026-05-14")
        waitFor("Найдено: 3")
        // The results start cheapest first.
        assertEquals(listOf("2500 CZK", "3100 CZK", "4200 CZK"), texts(" CZK"))
        rule.onNodeWithText("Прямой · В пути 1ч 45мин").assertExists()
        rule.onNodeWithText("FR 1892 · B738").assertExists()
        rule.onAllNodesWithText("PRG — Аэропорт Праги им. Вацлава Гавела, Прага, Чехия").assertCountEquals(3)

        click("По времени вылета")
        // Sorting by departure time reverses the three, so the 4200 flight departs first and the
        // 2500 flight last.
        assertEquals(listOf("4200 CZK", "3100 CZK", "2500 CZK"), texts(" CZK"))
        click("Сначала дешёвые")
        assertEquals(listOf("2500 CZK", "3100 CZK", "4200 CZK"), texts(" CZK"))

        // The FR filter drops one of the three flights.
        click("FR")
        waitFor("Найдено: 2")
        // Departures from 10:00 only: the 07:05 flight goes.
        rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress)).onFirst()
            .performSemanticsAction(SemanticsActions.SetProgress) { it(600f) }
        waitFor("Найдено: 1")
        assertEquals(listOf("3100 CZK"), texts(" CZK"))

        click("Купить")
        val url = openedUrl(activity)
        // The buy link must start with the configured base URL. Passing url as the assertion
        // message prints it if the check fails.
        assertTrue(url, url.startsWith(System.getProperty("sjbapp.baseUrl")!!) && url.endsWith("/outbound/1"))
    }

    @Test
    fun emptyResultWidensTheStopsAndFiltersLayoverAirports() {
        showFlights()
        click("В одну сторону")
        search("PRG", "WAW", "2026-05-14")
        // There are no direct flights for this route, so the screen offers to search again with
        // stops.
        waitFor("Прямых рейсов не нашлось")
        click("✈ Искать с 1 пересадкой")
        waitFor("Найдено: 2")
        assertEquals(2, rule.onAllNodesWithText("1 пересадка", substring = true).fetchSemanticsNodes().size)
        rule.onNodeWithText("Пересадка 1ч 35мин").assertExists()

        // The VIE layover filter leaves one of the two flights.
        click("VIE")
        waitFor("Найдено: 1")
        assertEquals(listOf("6300 CZK"), texts(" CZK"))

        // A new search asks for direct flights again; 2+ widens to any number of stops.
        click("Найти билеты")
        waitFor("Прямых рейсов не нашлось")
        click("✈ Искать с 2+ пересадками")
        waitFor("Найдено: 2")
    }

    @Test
    fun roundTripCombinesOutboundAndReturnIntoOneBooking() {
        val activity = showFlights()
        // Entering a return date makes the search a round trip, and the currency is switched to
        // EUR before searching.
        type("Дата возвращения", "2026-05-21")
        click("EUR")
        search("PRG", "RIX", "2026-05-14")
        waitFor("Найдено: 3")
        // Choosing an outbound moves on to the return list, which has two results.
        rule.onAllNodesWithText("Выбрать").onFirst().reveal().performClick()
        waitFor("ТУДА ВЫБРАНО")
        waitFor("Найдено: 2")
        rule.onAllNodesWithText("Выбрать").onFirst().reveal().performClick()
        waitFor("Билет готов")
        // The outbound at 100, the return at 132 (on their cards and in the breakdown), the total.
        assertEquals(listOf("100 EUR", "132 EUR", "100 EUR", "132 EUR", "232 EUR"), texts(" EUR"))

        click("Купить")
        assertTrue(openedUrl(activity).endsWith("/0-0"))
        // Choosing another return drops the finished booking and shows the return list again.
        click("Выбрать другой рейс обратно")
        waitFor("Найдено: 2")
        rule.onNodeWithText("Билет готов").assertDoesNotExist()

        // The outbound is changed while a booking is on its way: its late answer books nothing.
        synchronized(StubBackend) {
            rule.onAllNodesWithText("Выбрать").onFirst().reveal().performClick()
            click("Изменить")
        }
        // Gives the delayed answer time to arrive and be handled before checking that it booked
        // nothing and the list of three outbounds is back.
        Thread.sleep(500)
        rule.waitForIdle()
        rule.onNodeWithText("Билет готов").assertDoesNotExist()
        rule.onNodeWithText("Найдено: 3").assertExists()
    }

    @Test
    fun aSearchCutOffByARecreationLeavesTheButtonReady() {
        // Holding the registry in state lets the test remove the screen by setting it to null,
        // then bring it back with a new registry. The canBeSaved check accepts every value.
        val registry = mutableStateOf<SaveableStateRegistry?>(SaveableStateRegistry(null) { true })
        host { settings ->
            registry.value?.let { CompositionLocalProvider(LocalSaveableStateRegistry provides it) { FlightsScreen(rememberNavController(), settings) } }
        }
        click("В одну сторону")
        type("Откуда", "PRG")
        type("Куда", "RIX")
        type("Дата вылета", "2026-05-14")
        synchronized(StubBackend) {
            // The button is disabled while the search runs, and holding the monitor stops the
            // search from finishing first.
            click("Найти билеты").assertIsNotEnabled()
            // As a new process does: the state is saved through a Parcel, the screen comes back from it.
            val parcel = Parcel.obtain().apply { writeMap(registry.value!!.performSave()); setDataPosition(0) }
            // Setting null drops FlightsScreen from the composition. sendApplyNotifications
            // publishes this change made outside composition, and waitForIdle lets the removal
            // take effect.
            registry.value = null
            Snapshot.sendApplyNotifications()
            rule.waitForIdle()
            // The new registry is restored from the parcel's map, so the recreated screen sees
            // only what survived parcelling.
            registry.value = SaveableStateRegistry(HashMap<String, List<Any?>>().also { parcel.readMap(it, javaClass.classLoader) }) { true }
            Snapshot.sendApplyNotifications()
        }
        // The typed route survived, and the restored screen is not stuck in the old screen's
        // search: the button is enabled and no progress text shows.
        rule.onNodeWithText("PRG").assertExists()
        rule.onNodeWithText("Найти билеты").assertIsEnabled()
        rule.onNodeWithText("Ищем рейсы", substring = true).assertDoesNotExist()
    }

    @Test
    fun blankRouteKeepsSearchDisabledAndServerErrorShowsInEnglish() {
        // The language is set before hosting, and sendApplyNotifications pushes the change from
        // outside composition so the screen starts in English.
        AppSettings.getInstance(appContext).setLanguage(AppLanguage.EN)
        Snapshot.sendApplyNotifications()
        showFlights()
        rule.onNodeWithText("Flight search").assertExists()
        // Search stays disabled until both From and To are filled.
        rule.onNodeWithText("Search flights").assertIsNotEnabled()
        type("From", "PRG")
        rule.onNodeWithText("Search flights").assertIsNotEnabled()
        type("To", "RIX")
        // No departure date: the server refuses the search.
        click("Search flights").assertIsEnabled()
        // The error text only appears after the request returns, hence the wait.
        waitFor("date must be YYYY-MM-DD")
    }
}
