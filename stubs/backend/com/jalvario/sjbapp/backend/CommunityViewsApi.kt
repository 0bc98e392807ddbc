/*
 * Stand-in for the backend's community views: the map, the leaderboard, the popular places and the
 * public profiles, each computed from the users and places that CommunityApi holds. A place's note
 * comes from data/note-cities.json (English city name -> note slug).
 */
package com.jalvario.sjbapp.backend

import com.jalvario.sjbapp.data.ApiCommunityPlace
import com.jalvario.sjbapp.data.ApiCommunityUser
import com.jalvario.sjbapp.data.ApiCommunityUserProfile
import com.jalvario.sjbapp.data.ApiLeaderboardResponse
import com.jalvario.sjbapp.data.ApiMapPlace
import com.jalvario.sjbapp.data.ApiMapResponse
import com.jalvario.sjbapp.data.ApiMapUser
import com.jalvario.sjbapp.data.ApiPopularCity
import com.jalvario.sjbapp.data.ApiPopularCountry
import com.jalvario.sjbapp.data.ApiPopularPlacesResponse
import com.jalvario.sjbapp.data.ApiPopularityUser
import kotlinx.serialization.json.encodeToJsonElement
import java.io.File

object CommunityViewsApi : Area {
    private var noteSlugs = mapOf<String, String>()

    override fun reset() {
        noteSlugs = stubJson.decodeFromString(File(StubBackend.dataDir, "note-cities.json").readText())
    }

    private inline fun <reified T> reply(value: T) = ok(stubJson.encodeToJsonElement(value))

    private val StubUser.places get() = bases + routes
    private fun StubUser.countries() = places.map { it.country }.distinct().size
    private fun StubUser.cities() = places.map { it.cityEn ?: it.city }.distinct().size
    private fun StubUser.popularity() = ApiPopularityUser(id, name, surname, color, avatarB64)
    private fun StubPlace.label(lang: String) = if (lang == "ru") city else cityEn ?: city
    private fun StubPlace.noteSlug() = noteSlugs[cityEn ?: city]

    /** Most countries first, then most cities; ties keep the users' order. */
    private fun ranked() = CommunityApi.users.sortedWith(compareByDescending<StubUser> { it.countries() }.thenByDescending { it.cities() })

    override fun register(routes: Routes) {
        routes.get("community/api/map") { call ->
            fun StubPlace.map() = ApiMapPlace(lat, lon, label(call.lang()), country, id, noteSlug(), fromBaseId, fromRouteId, transport)
            reply(ApiMapResponse(CommunityApi.users.map { u -> ApiMapUser(u.id, u.name, u.color, u.bases.map { it.map() }, u.routes.map { it.map() }) }))
        }
        routes.get("community/api/leaderboard") { _ ->
            reply(ApiLeaderboardResponse(ranked().mapIndexed { i, u ->
                ApiCommunityUser(u.id, u.username, u.name, u.surname, u.color, u.avatarB64, i + 1, u.countries(), u.cities(), u.places.mapNotNull { it.transport }.distinct())
            }))
        }
        // Countries and cities by how many users have been there, most first.
        routes.get("community/api/popular-places") { call ->
            val visits = CommunityApi.users.flatMap { u -> u.places.map { it to u } }
            val countries = visits.groupBy { it.first.country }.map { (country, v) ->
                val users = v.map { it.second }.distinct()
                ApiPopularCountry(country, country, users.size, users.map { it.popularity() })
            }
            val cities = visits.groupBy { (it.first.cityEn ?: it.first.city) to it.first.country }.values.map { v ->
                val users = v.map { it.second }.distinct()
                ApiPopularCity(v.first().first.label(call.lang()), v.first().first.country, v.first().first.country, users.size, users.map { it.popularity() })
            }
            reply(ApiPopularPlacesResponse(countries.sortedByDescending { it.count }, cities.sortedByDescending { it.count }))
        }
        routes.get("community/api/users/{id}") { call ->
            val u = CommunityApi.user(call.params.getValue("id"))
            fun StubPlace.api() = ApiCommunityPlace(id, label(call.lang()), cityEn, country, region, lat, lon, fromBaseId, fromRouteId, transport, noteSlug())
            reply(ApiCommunityUserProfile(
                id = u.id, username = u.username, name = u.name, surname = u.surname, color = u.color, avatarB64 = u.avatarB64,
                rank = ranked().indexOf(u) + 1, countries = u.countries(), totalTravelers = CommunityApi.users.size,
                bases = u.bases.map { it.api() }, routes = u.routes.map { it.api() }, bio = u.bio,
            ))
        }
    }
}
