/*
 * Robolectric Compose UI tests that drive the notes tab through its region lists, search, overview
 * map, note detail, reviews, deep links, community teaser and language switch, checking the
 * Russian texts shown for the data the app receives. Each test gets a new instance of the class,
 * so the counters and flags below start fresh, and freshApp runs before it. hostTab composes
 * NotesTabRoot in an activity from host and records what the tab reports through its callbacks.
 * await polls the semantics tree for a text, because lists and notes load asynchronously. For the
 * map, mapWith walks the view tree to the osmdroid MapView, dotsOf reads an overlay's private
 * points list by reflection, and tap feeds a synthetic tap to the overlays at a coordinate's
 * pixel.
 */
package com.jalvario.sjbapp.notes

import android.net.Uri
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.jalvario.sjbapp.appContext
import com.jalvario.sjbapp.data.ApiNotesMapPoint
import com.jalvario.sjbapp.freshApp
import com.jalvario.sjbapp.host
import com.jalvario.sjbapp.signInThroughStandIn
import com.jalvario.sjbapp.settings.AppLanguage
import com.jalvario.sjbapp.settings.AppSettings
import com.jalvario.sjbapp.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The qualifiers give every test a 400 by 1200 dp screen; click still scrolls a node into view
 * before tapping it.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1200dp")
class NotesTabTest {
    /**
     * An empty rule launches no activity of its own; the activity comes from host, and the rule
     * finds the Compose content that activity shows.
     */
    @get:Rule val rule = createEmptyComposeRule()

    @Before fun setUp() = freshApp()

    /**
     * Counts calls of the tab's deep-link-handled callback; deepLinkOpensTheNoteOnce expects
     * exactly 1.
     */
    private var deepLinksHandled = 0
    private var switchedToCommunity = false
    /**
     * Set only inside the host lambda, so reading it before hostTab has composed throws.
     */
    private lateinit var settings: AppSettings

    private fun hostTab(deepLink: String? = null): ComponentActivity = host {
        settings = it
        // The tab gets the settings, a callback run when the user goes to the community tab, the
        // deep-link slug (null for none) and a callback run once the link has been dealt with.
        NotesTabRoot(it, { switchedToCommunity = true }, deepLink, { deepLinksHandled++ })
    }

    // The first request of a run starts cold, so the wait is generous.
    private fun await(text: String) = waitUntil(20000) { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    /**
     * onNodeWithText fails when no node or more than one node carries exactly this text, so the
     * texts clicked here must be unique on screen.
     */
    private fun click(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()

    /**
     * The back button is found by its Russian content description, so this only works while the UI
     * language is Russian.
     */
    private fun back() = rule.onNodeWithContentDescription("Назад").performClick()

    /** The map on screen that holds an overlay of [type], once there is one. */
    private fun mapWith(activity: ComponentActivity, type: Class<*>): MapView {
        // Depth-first search that returns the first MapView met, visiting each group's children in
        // index order.
        fun find(v: View): MapView? = v as? MapView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        // The map exists before its overlays do, so the wait is for an overlay of the asked class,
        // not only for the view.
        waitUntil { find(activity.window.decorView)?.overlays?.any(type::isInstance) == true }
        // The view is looked up again rather than kept from the wait; the wait above has just seen
        // a map here, which is why the non-null assertion is expected to hold.
        return find(activity.window.decorView)!!
    }

    /** The points an overlay draws, as the map's overlay holds them. */
    private fun dotsOf(overlay: Any): List<*> =
        overlay.javaClass.getDeclaredField("points").apply { isAccessible = true }.get(overlay) as List<*>

    /** A tap at a point, handed to the map's overlays as the map hands it on. */
    private fun tap(map: MapView, lat: Double, lon: Double) {
        // Passing null lets the projection allocate the returned Point; the pixel depends on the
        // map's current zoom and scroll.
        val px = map.projection.toPixels(GeoPoint(lat, lon), null)
        // onSingleTapConfirmed returns true only if some overlay consumed the tap, so a tap that
        // misses every dot fails the test here rather than later.
        assertTrue(map.overlayManager.onSingleTapConfirmed(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, px.x.toFloat(), px.y.toFloat(), 0), map))
        // The overlay's handler changes snapshot state outside a composition; sending the apply
        // notifications lets Compose see it before the next wait.
        Snapshot.sendApplyNotifications()
    }

    @Test
    fun browseRegionsByTypeThenCountryNotesAndANote() {
        hostTab()
        await("Европа")
        // The region row's merged semantics hold both the name and its note count, so hasText
        // matches the count "3" on the row found by "Европа".
        rule.onNodeWithText("Европа").assert(hasText("3"))
        rule.onNodeWithText("Азия").assert(hasText("1"))
        click("Места")
        // The filter reloads asynchronously; Asia vanishing shows the "Места" list has arrived,
        // and in it Europe counts 1.
        waitUntil { rule.onAllNodesWithText("Азия").fetchSemanticsNodes().isEmpty() }
        rule.onNodeWithText("Европа").assert(hasText("1"))
        click("Города")
        await("Азия")
        click("Европа")
        rule.onNodeWithText("Эстония").assertExists()
        click("Латвия")
        await("Рига")
        click("Рига")
        await("Старый город за один день.")
        // Three backs unwind note, city notes and country list in turn, back to the region list
        // where Asia shows again.
        back()
        await("Рига")
        back()
        back()
        rule.onNodeWithText("Азия").assertExists()
    }

    @Test
    fun searchNarrowsAllNotesAndOpensAResult() {
        hostTab()
        await("Европа")
        // The only node with a set-text action is the search field; the lower-case query "тал"
        // still brings up "Таллин".
        rule.onNode(hasSetTextAction()).performTextInput("тал")
        await("Таллин")
        rule.onNodeWithText("Рига").assertDoesNotExist()
        rule.onNodeWithText("Европа").assertDoesNotExist()
        click("Таллин")
        await("Стены и башни Вышгорода.")
        back()
        // Leaving a note opens from search returns to the results, not to the region list.
        rule.onNodeWithText("Таллин").assertExists()
        rule.onNode(hasSetTextAction()).performTextClearance()
        // Clearing the query brings the region list back in place of the results.
        rule.onNodeWithText("Европа").assertExists()
        rule.onNodeWithText("Таллин").assertDoesNotExist()
    }

    @Test
    fun overviewMapHasADotPerNoteAndATapOpensIt() {
        val activity = hostTab()
        await("Европа")
        val map = mapWith(activity, DotsOverlay::class.java)
        // The overlay keeps its points in the order checked next, one per note.
        val points = dotsOf(map.overlays.single { it is DotsOverlay }).map { it as ApiNotesMapPoint }
        assertEquals(listOf("riga", "sigulda", "tallinn", "prague", "tokyo"), points.map { it.slug })
        val tokyo = points.single { it.slug == "tokyo" }
        // Tapping Tokyo's own coordinate on the map opens that note.
        tap(map, tokyo.lat, tokyo.lon)
        await("Сакура и ночные кварталы.")
    }

    @Test
    fun detailShowsTextsPlacesAndTravellersThenNextNoteAndBack() {
        val activity = hostTab(deepLink = "riga")
        await("Старый город за один день.")
        // The note's text, its places and a traveller must all be on the page.
        listOf("От аэропорта до центра — автобус 22.", "House of the Blackheads", "Riga Cathedral", "A guest house in the old town", "Anna Ozola")
            .forEach { rule.onNodeWithText(it).assertExists() }
        // Four of the five places have a coordinate; the guest house has none.
        val map = mapWith(activity, PlaceDotsOverlay::class.java)
        assertEquals(4, dotsOf(map.overlays.single { it is PlaceDotsOverlay }).size)
        // A tap on a place's dot selects it; the link that follows opens OpenStreetMap at that
        // coordinate, captured by Robolectric as the next started activity.
        tap(map, 56.9236, 23.9711)
        click("📍 Точка на карте")
        assertEquals(Uri.parse("https://www.openstreetmap.org/?mlat=56.9236&mlon=23.9711"), shadowOf(activity).nextStartedActivity.data)

        // The next-note link opens Sigulda; backing out of it returns to Riga, and backing out of
        // the deep-linked Riga note ends on the region list.
        click("Сигулда · Латвия")
        await("Замки над долиной Гауи.")
        back()
        await("Старый город за один день.")
        back()
        await("Европа")
    }

    @Test
    fun signedInUserReviewsAndDeletesTheirReview() {
        hostTab(deepLink = "prague")
        await("Worth every step.")
        // Prague starts with one review of 5 stars; signed out, only the sign-in hint shows and no
        // submit button.
        rule.onNodeWithText("Отзывы ★ 5.0 · 1").assertExists()
        rule.onNodeWithText("Войди в профиле, чтобы оставить отзыв").assertExists()
        rule.onNodeWithText("Отправить отзыв").assertDoesNotExist()

        signInThroughStandIn()
        await("Отправить отзыв")
        click("Отправить отзыв")
        // Submitting with no star chosen shows this message rather than sending the review.
        await("Choose a rating from 1 to 5")

        // The third empty star gives a rating of 3, so the average becomes (5 + 3) / 2 = 4.0 over
        // 2 reviews.
        rule.onAllNodesWithText("☆")[2].performScrollTo().performClick()
        rule.onNode(hasSetTextAction()).performTextInput("Too many stairs")
        click("Отправить отзыв")
        await("Отзывы ★ 4.0 · 2")
        rule.onNodeWithText("Too many stairs").assertExists()
        // Once the user has a review the submit button goes away; deleting it brings back the
        // single 5-star review.
        rule.onNodeWithText("Отправить отзыв").assertDoesNotExist()

        click("Удалить")
        await("Отзывы ★ 5.0 · 1")
        rule.onNodeWithText("Too many stairs").assertDoesNotExist()
    }

    @Test
    fun deepLinkOpensTheNoteOnce() {
        hostTab(deepLink = "tokyo")
        await("Сакура и ночные кварталы.")
        // The note must be opened by the deep link once and the callback run exactly once.
        assertEquals(1, deepLinksHandled)
    }

    @Test
    fun deepLinkToAMissingNoteShowsTheServersError() {
        hostTab(deepLink = "atlantis")
        // The error text returned for the unknown slug is shown as is.
        await("note not found")
    }

    @Test
    fun communityTeaserLeadsToTheCommunityTab() {
        hostTab()
        await("Путешественники в сообществе: 3")
        click("Путешественники в сообществе: 3")
        assertTrue(switchedToCommunity)
    }

    @Test
    fun switchingLanguageReloadsTheLists() {
        hostTab()
        await("Европа")
        // runOnIdle makes the change once the UI is idle; the apply notifications then let the tab
        // recompose and reload its lists in English.
        rule.runOnIdle { settings.setLanguage(AppLanguage.EN) }
        Snapshot.sendApplyNotifications()
        await("Europe")
        rule.onNodeWithText("Asia").assertExists()
        rule.onNodeWithText("Notes").assertExists()
    }
}
