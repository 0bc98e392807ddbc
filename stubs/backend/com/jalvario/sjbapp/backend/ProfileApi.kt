/*
 * Stand-in for the backend's community account and places endpoints (see StubBackend.kt): the
 * signed-in user's profile (community/api/me), their bases and routes, and city lookup in a small
 * gazetteer (data/places.json: cities with country, region and coordinates in ru, en and lv).
 * Places are stored with their Russian names, as the seed users' are, and answered in the
 * language of the user's last profile load.
 */
package com.jalvario.sjbapp.backend

import com.jalvario.sjbapp.backend.CommunityApi.requireUser
import com.jalvario.sjbapp.backend.CommunityApi.users
import com.jalvario.sjbapp.data.ApiChainRequest
import com.jalvario.sjbapp.data.ApiChainResponse
import com.jalvario.sjbapp.data.ApiCommunityMe
import com.jalvario.sjbapp.data.ApiCommunityPlace
import com.jalvario.sjbapp.data.ApiPlaceCandidate
import com.jalvario.sjbapp.data.ApiPlaceConfirmRequest
import com.jalvario.sjbapp.data.ApiPlaceSearchResponse
import com.jalvario.sjbapp.data.ApiPlaceSuggestResponse
import com.jalvario.sjbapp.data.ApiResolveResponse
import com.jalvario.sjbapp.data.ApiTransportOption
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import java.io.File
import java.util.UUID
import kotlin.math.abs

/** A gazetteer city: [city, country, region] in each language. */
@Serializable
class GazetteerCity(val ru: List<String>, val en: List<String>, val lv: List<String>, val lat: Double, val lon: Double) {
    fun names(lang: String) = when (lang) { "en" -> en; "lv" -> lv; else -> ru }
    val all get() = listOf(ru, en, lv)
    fun candidate(lang: String) = ApiPlaceCandidate(names(lang)[0], en[0], names(lang)[1], ru[1], lat, lon)
}

object ProfileApi : Area {
    private var cities: List<GazetteerCity> = emptyList()
    /** User id -> the language of their last profile load. */
    private val langs = mutableMapOf<String, String>()

    private val transports = listOf(
        "plane" to listOf("Самолёт", "Plane", "Lidmašīna"),
        "train" to listOf("Поезд", "Train", "Vilciens"),
        "bus" to listOf("Автобус", "Bus", "Autobuss"),
        "car" to listOf("Машина", "Car", "Auto"),
        "ferry" to listOf("Паром", "Ferry", "Prāmis"),
    )

    override fun reset() {
        langs.clear()
        cities = stubJson.decodeFromString(ListSerializer(GazetteerCity.serializer()), File(StubBackend.dataDir, "places.json").readText())
    }

    private fun lang(user: StubUser) = langs[user.id] ?: "ru"
    private fun text(lang: String, ru: String, en: String, lv: String) = when (lang) { "en" -> en; "lv" -> lv; else -> ru }
    private fun <T> reply(serializer: KSerializer<T>, value: T) = ok(stubJson.encodeToJsonElement(serializer, value))

    /** The cities a typed query names: "City" or "City, Country", in any of the languages. */
    private fun lookup(query: String): List<GazetteerCity> {
        val parts = query.split(",").map { it.trim().lowercase() }
        return cities.filter { c ->
            c.all.any { it[0].lowercase() == parts[0] } && (parts.size < 2 || c.all.any { it[1].lowercase() == parts[1] })
        }
    }

    private fun cityAt(lat: Double, lon: Double) = cities.firstOrNull { abs(it.lat - lat) < 0.001 && abs(it.lon - lon) < 0.001 }

    private fun notFound(user: StubUser, query: String) = HttpError(404, text(lang(user),
        "Город «$query» не найден", "City \"$query\" not found", "Pilsēta «$query» nav atrasta"))

    private fun StubPlace.setCity(c: GazetteerCity) {
        city = c.ru[0]; cityEn = c.en[0]; country = c.ru[1]; countryRu = c.ru[1]; region = c.ru[2]; lat = c.lat; lon = c.lon
    }

    private fun newPlace(prefix: String, c: GazetteerCity) =
        StubPlace(prefix + UUID.randomUUID().toString().take(8), "", null, "", null, "", 0.0, 0.0).apply { setCity(c) }

    private fun StubPlace.api(lang: String): ApiCommunityPlace {
        val names = cityAt(lat, lon)?.names(lang) ?: listOf(city, country, region)
        return ApiCommunityPlace(id, names[0], cityEn, names[1], names[2], lat, lon, fromBaseId, fromRouteId, transport)
    }

    private fun countries(u: StubUser) = (u.bases + u.routes).map { it.country }.distinct().size

    private fun me(u: StubUser, usernameError: String? = null): ApiCommunityMe {
        val lang = lang(u)
        return ApiCommunityMe(
            id = u.id, username = u.username, name = u.name, surname = u.surname, email = u.email, color = u.color,
            avatarB64 = u.avatarB64, bio = u.bio, socialFacebook = u.socialFacebook, socialInstagram = u.socialInstagram,
            socialTelegram = u.socialTelegram, socialYoutube = u.socialYoutube,
            rank = 1 + users.count { countries(it) > countries(u) }, countries = countries(u),
            totalTravelers = users.size, worldCountriesTotal = 195,
            bases = u.bases.map { it.api(lang) }, routes = u.routes.map { it.api(lang) },
            transportOptions = transports.map { (value, labels) -> ApiTransportOption(value, text(lang, labels[0], labels[1], labels[2])) },
            usernameError = usernameError, providers = u.providers,
        )
    }

    /** A base or route query: saved when it names one city, else the candidates to choose from. */
    private fun placeQuery(call: Call, save: (StubUser, GazetteerCity) -> StubPlace): Reply {
        val user = requireUser(call)
        val query = call.str("query").orEmpty().trim()
        val found = lookup(query)
        val res = when (found.size) {
            0 -> throw notFound(user, query)
            1 -> ApiPlaceSearchResponse("saved", place = save(user, found[0]).api(lang(user)))
            else -> ApiPlaceSearchResponse("candidates", candidates = found.map { it.candidate(lang(user)) })
        }
        return reply(ApiPlaceSearchResponse.serializer(), res)
    }

    /** A chosen candidate, saved by [save]. */
    private fun placeConfirm(call: Call, save: (StubUser, GazetteerCity, ApiPlaceConfirmRequest) -> StubPlace): Reply {
        val user = requireUser(call)
        val req = stubJson.decodeFromJsonElement(ApiPlaceConfirmRequest.serializer(), call.body)
        val city = cityAt(req.lat, req.lon) ?: throw HttpError(400, "unknown place")
        return reply(ApiPlaceSearchResponse.serializer(), ApiPlaceSearchResponse("saved", place = save(user, city, req).api(lang(user))))
    }

    private fun places(user: StubUser, kind: String) = if (kind == "bases") user.bases else user.routes
    private fun place(user: StubUser, kind: String, id: String) =
        places(user, kind).firstOrNull { it.id == id } ?: throw HttpError(404, "place not found")

    private fun add(user: StubUser, kind: String, c: GazetteerCity, fromBaseId: String?, fromRouteId: String?, transport: String?) =
        if (kind == "bases") newPlace("b-", c).also { user.bases += it }
        else newPlace("r-", c).apply {
            this.fromBaseId = fromBaseId?.takeIf { it.isNotEmpty() }
            this.fromRouteId = fromRouteId?.takeIf { it.isNotEmpty() }
            this.transport = transport
        }.also { user.routes += it }

    private fun edit(user: StubUser, kind: String, id: String, c: GazetteerCity, transport: String?) =
        place(user, kind, id).apply { setCity(c); if (!transport.isNullOrEmpty()) this.transport = transport }

    override fun register(routes: Routes) {
        routes.get("community/api/me") { call ->
            val user = requireUser(call)
            langs[user.id] = call.lang()
            reply(ApiCommunityMe.serializer(), me(user))
        }
        routes.post("community/api/me") { call ->
            val user = requireUser(call)
            var usernameError: String? = null
            call.str("name")?.let { user.name = it.trim() }
            call.str("surname")?.let { user.surname = it.trim() }
            call.str("username")?.trim()?.let { name ->
                if (users.any { it !== user && it.username.equals(name, ignoreCase = true) }) {
                    usernameError = text(lang(user), "Имя пользователя «$name» уже занято",
                        "The username \"$name\" is already taken", "Lietotājvārds «$name» jau ir aizņemts")
                } else user.username = name.ifEmpty { null }
            }
            call.str("avatar_b64")?.let { user.avatarB64 = it }
            call.str("bio")?.let { user.bio = it.trim().ifEmpty { null } }
            call.str("social_facebook")?.let { user.socialFacebook = it.trim().ifEmpty { null } }
            call.str("social_instagram")?.let { user.socialInstagram = it.trim().ifEmpty { null } }
            call.str("social_telegram")?.let { user.socialTelegram = it.trim().ifEmpty { null } }
            call.str("social_youtube")?.let { user.socialYoutube = it.trim().ifEmpty { null } }
            reply(ApiCommunityMe.serializer(), me(user, usernameError))
        }
        routes.delete("community/api/me") { call ->
            val user = requireUser(call)
            users.remove(user)
            CommunityApi.sessions.values.removeAll { it == user.id }
            ok()
        }
        routes.post("community/api/me/places/suggest") { call ->
            requireUser(call)
            val query = call.str("query").orEmpty().trim().lowercase()
            val found = if (query.isEmpty()) emptyList() else cities.filter { c -> c.all.any { it[0].lowercase().startsWith(query) } }
            reply(ApiPlaceSuggestResponse.serializer(), ApiPlaceSuggestResponse(found.take(8).map { it.candidate(call.lang()) }))
        }
        for (kind in listOf("bases", "routes")) {
            routes.post("community/api/me/$kind") { call ->
                placeQuery(call) { user, c -> add(user, kind, c, call.str("from_base_id"), call.str("from_route_id"), call.str("transport")) }
            }
            routes.post("community/api/me/$kind/confirm") { call ->
                placeConfirm(call) { user, c, req -> add(user, kind, c, req.fromBaseId, req.fromRouteId, req.transport) }
            }
            routes.post("community/api/me/$kind/{id}/edit") { call ->
                placeQuery(call) { user, c -> edit(user, kind, call.params.getValue("id"), c, call.str("transport")) }
            }
            routes.post("community/api/me/$kind/{id}/edit/confirm") { call ->
                placeConfirm(call) { user, c, req -> edit(user, kind, call.params.getValue("id"), c, req.transport) }
            }
            routes.delete("community/api/me/$kind/{id}") { call ->
                val user = requireUser(call)
                val removed = place(user, kind, call.params.getValue("id"))
                places(user, kind).remove(removed)
                // A base takes its routes with it; a route's next stop follows on from the one before.
                if (kind == "bases") user.routes.removeAll { it.fromBaseId == removed.id }
                else user.routes.filter { it.fromRouteId == removed.id }.forEach { it.fromRouteId = removed.fromRouteId }
                ok()
            }
        }
        routes.post("community/api/me/routes/resolve") { call ->
            val user = requireUser(call)
            val query = call.str("query").orEmpty().trim()
            val found = lookup(query)
            val res = when (found.size) {
                0 -> throw notFound(user, query)
                1 -> ApiResolveResponse("resolved", candidate = found[0].candidate(lang(user)))
                else -> ApiResolveResponse("candidates", candidates = found.map { it.candidate(lang(user)) })
            }
            reply(ApiResolveResponse.serializer(), res)
        }
        routes.post("community/api/me/routes/chain") { call ->
            val user = requireUser(call)
            val req = stubJson.decodeFromJsonElement(ApiChainRequest.serializer(), call.body)
            place(user, "bases", req.fromBaseId)
            if (req.legs.isEmpty()) throw HttpError(400, "no legs")
            val legs = req.legs.map { cityAt(it.lat, it.lon) ?: throw HttpError(400, "unknown place") }
            var previous: String? = null
            val added = legs.mapIndexed { i, c ->
                add(user, "routes", c, req.fromBaseId, previous, req.legs[i].transport).also { previous = it.id }
            }
            reply(ApiChainResponse.serializer(), ApiChainResponse(routes = added.map { it.api(lang(user)) }))
        }
    }
}
