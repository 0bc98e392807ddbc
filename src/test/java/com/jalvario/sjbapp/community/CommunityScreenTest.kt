/*
 * Drives the community tab under Robolectric against the users held in CommunityApi. It checks
 * four things: the map draws one filled dot per stored base and route in its owner's colour, and a
 * tap on a dot opens that profile; the leaderboard and popular-places lists keep the server's
 * order; a profile can be walked down through region, country and city and back again; and opening
 * a user the server no longer has shows the error text. Each test calls freshApp(), hosts
 * CommunityScreen, and polls with waitUntil until the expected text or drawing appears before
 * acting on it.
 */
package com.jalvario.sjbapp.community

import android.graphics.Canvas
import android.graphics.Paint
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.test.assertHasNoClickAction
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.jalvario.sjbapp.backend.CommunityApi
import com.jalvario.sjbapp.backend.StubPlace
import com.jalvario.sjbapp.data.ApiClient
import com.jalvario.sjbapp.freshApp
import com.jalvario.sjbapp.host
import com.jalvario.sjbapp.waitUntil
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

// A tall screen, so that every row of the tab is composed at once.
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h3000dp")
class CommunityScreenTest {
    /**
     * createEmptyComposeRule starts no activity of its own, so nodes can only be found once
     * host(...) has composed a screen.
     */
    @get:Rule val rule = createEmptyComposeRule()

    @Before fun setUp() = freshApp()

    /**
     * True when at least one node carries exactly this text. Unlike onNodeWithText, it does not
     * fail on zero or several matches, so it can be polled inside waitUntil.
     */
    private fun shows(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    /**
     * Gives the node's top edge in root coordinates, so comparing these values for several texts
     * checks their on-screen order. It fails if the text matches no node or more than one.
     */
    private fun top(text: String) = rule.onNodeWithText(text).fetchSemanticsNode().boundsInRoot.top
    /**
     * Searches the view tree depth-first for the MapView hosted inside Compose. A MapView returns
     * itself, a ViewGroup returns the first hit among its children in index order, and any other
     * view gives null.
     */
    private fun View.findMap(): MapView? =
        this as? MapView ?: (this as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { g.getChildAt(it).findMap() } }

    /** Records the filled circles that the map's overlays draw: "x,y rgb alpha". */
    private class Circles : Canvas() {
        /**
         * Each entry has the form "x,y rgb alpha", with coordinates truncated to whole pixels so
         * they compare as strings with toPixels results.
         */
        val fills = mutableListOf<String>()
        override fun drawCircle(cx: Float, cy: Float, radius: Float, paint: Paint) {
            // Outlined circles are skipped, and the colour is masked to its low 24 bits so alpha
            // appears only once, taken from paint.alpha. For example, a fill colour of 0x99FF0000
            // is recorded as "ff0000 153".
            if (paint.style == Paint.Style.FILL) fills += "${cx.toInt()},${cy.toInt()} ${Integer.toHexString(paint.color and 0xFFFFFF)} ${paint.alpha}"
        }
    }

    @Test
    fun mapShowsEachUsersPlacesInTheirColourAndATapOpensTheProfile() {
        // host returns the activity, so the MapView, an Android view inside the composition, can
        // be reached through the window's decor view.
        val activity = host { CommunityScreen(it) }
        lateinit var map: MapView
        // Polls until the map view exists and keeps it for the rest of the test.
        waitUntil { activity.window.decorView.findMap()?.also { map = it } != null }
        val circles = Circles()
        // Each poll clears the recorder and redraws every overlay, stopping once exactly seven
        // filled dots are recorded. Clearing first stops dots from earlier polls being counted
        // twice.
        waitUntil { circles.fills.clear(); map.overlays.forEach { it.draw(circles, map, false) }; circles.fills.size == 7 }
        // Builds the same strings from CommunityApi.users: each base and route at the pixel
        // toPixels gives for it, in the user's colour. Bases are expected fully opaque (255) and
        // routes at alpha 153.
        val expected = CommunityApi.users.flatMap { u ->
            val rgb = u.color.removePrefix("#").toInt(16)
            u.bases.map { it to "${Integer.toHexString(rgb)} 255" } + u.routes.map { it to "${Integer.toHexString(rgb)} 153" }
        }.map { (p, colour) ->
            val xy = map.projection.toPixels(GeoPoint(p.lat, p.lon), null)
            "${xy.x},${xy.y} $colour"
        }
        // Both lists are sorted, so only the set of dots is compared, not the order in which the
        // overlays draw them.
        assertEquals(expected.sorted(), circles.fills.sorted())

        // A tap away from every dot passes on; a tap on Boris's base opens his profile.
        assertFalse(map.overlayManager.onSingleTapConfirmed(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1f, 1f, 0), map))
        // The tap is placed on the pixel the current projection gives for these coordinates.
        val prague = map.projection.toPixels(GeoPoint(50.0755, 14.4378), null)
        val tap = MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, prague.x.toFloat(), prague.y.toFloat(), 0)
        // True means an overlay consumed the tap. The profile then opens asynchronously, hence the
        // wait that follows.
        assertTrue(map.overlayManager.onSingleTapConfirmed(tap, map))
        waitUntil { shows("@boris") }
    }

    @Test
    fun leaderboardAndPopularPlacesFollowTheStoredPlacesInTheServersOrder() {
        // Three more countries put Chen at the top.
        CommunityApi.users.first { it.id == "u-chen" }.routes += listOf(
            StubPlace("r-chen-1", "Рига", "Riga", country = "Латвия", region = "Европа", lat = 56.9496, lon = 24.1052),
            StubPlace("r-chen-2", "Вильнюс", "Vilnius", country = "Литва", region = "Европа", lat = 54.6872, lon = 25.2797),
            StubPlace("r-chen-3", "Берлин", "Berlin", country = "Германия", region = "Европа", lat = 52.52, lon = 13.405),
        )
        host { CommunityScreen(it) }
        // Waits for a leaderboard name, the popular-places heading and one of Chen's added cities,
        // so both lists have loaded before any positions are read.
        waitUntil { shows("Chen Li") && shows("ПОПУЛЯРНЫЕ ГОРОДА") && shows("Вильнюс, Литва") }
        val leaders = listOf("Chen Li", "Anna Ozola", "Boris Novak").map { top(it) }
        // Sorting the top edges leaves the list unchanged only if the names appear top to bottom
        // in this order.
        assertEquals(leaders.sorted(), leaders)
        rule.onNodeWithText("Стран: 4 · Городов: 4").assertExists()

        // Asks the service directly, so the expected order is whatever the server returns rather
        // than one fixed in the test.
        val server = runBlocking { ApiClient.service.getPopularPlaces("ru") }
        assertEquals(2, server.countries.first().count)
        // Countries are listed before cities, and each city row reads "city, country". Their top
        // edges must increase in this order, so the screen shows the server's order with countries
        // above cities.
        val rows = (server.countries.map { it.countryDisplay } + server.cities.map { "${it.city}, ${it.countryDisplay}" }).map { top(it) }
        assertEquals(rows.sorted(), rows)

        // Several nodes show "Boris". The first one is tapped and must open his profile.
        rule.onAllNodesWithText("Boris").onFirst().performClick()
        waitUntil { shows("@boris") }
    }

    @Test
    fun profileOpensRegionsCountriesCardsAndNotesAndGoesBack() {
        host { CommunityScreen(it) }
        waitUntil { shows("Anna Ozola") }
        rule.onNodeWithText("Anna Ozola").performClick()
        waitUntil { shows("@anna") }
        rule.onNodeWithText("Weekends in old towns.").assertExists()
        // Each tap goes one level down the profile's places: the region shows countries, and a
        // country shows its cities.
        rule.onNodeWithText("Европа").performClick()
        rule.onNodeWithText("Финляндия").performClick()
        // A city under Финляндия is not clickable, unlike Рига further on, which opens its notes.
        rule.onNodeWithText("Хельсинки").assertHasNoClickAction()
        // hasClickAction narrows the match to the tappable row, because once the country is open
        // its text may appear on more than one node.
        rule.onNode(hasText("Финляндия") and hasClickAction()).performClick()
        rule.onNodeWithText("Латвия").performClick()
        rule.onNodeWithText("Рига").performClick()
        waitUntil { shows("Старый город за один день.") }
        // The first back returns from the notes to the profile, and the second returns from the
        // profile to the tab with its РЕЙТИНГ heading.
        rule.onNodeWithContentDescription("Назад").performClick()
        rule.onNodeWithText("Рига").assertExists()
        rule.onNodeWithContentDescription("Назад").performClick()
        rule.onNodeWithText("РЕЙТИНГ").assertExists()
    }

    @Test
    fun aUserTheServerDoesNotKnowShowsTheError() {
        host { CommunityScreen(it) }
        waitUntil { shows("Boris Novak") }
        // The user is removed from the server only after the list has loaded, so the row is still
        // on screen but the profile request fails.
        CommunityApi.users.removeAll { it.id == "u-boris" }
        rule.onNodeWithText("Boris Novak").performClick()
        waitUntil { shows("user not found") }
    }
}
