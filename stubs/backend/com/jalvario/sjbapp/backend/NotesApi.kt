package com.jalvario.sjbapp.backend

import com.jalvario.sjbapp.data.ApiCommunityHighlightAvatar
import com.jalvario.sjbapp.data.ApiCommunityHighlightsResponse
import com.jalvario.sjbapp.data.ApiDeleteReviewResponse
import com.jalvario.sjbapp.data.ApiNextNote
import com.jalvario.sjbapp.data.ApiNoteCityUser
import com.jalvario.sjbapp.data.ApiNoteDetail
import com.jalvario.sjbapp.data.ApiNoteListItem
import com.jalvario.sjbapp.data.ApiNoteReview
import com.jalvario.sjbapp.data.ApiNoteReviewAuthor
import com.jalvario.sjbapp.data.ApiNotesCountryIndexItem
import com.jalvario.sjbapp.data.ApiNotesListResponse
import com.jalvario.sjbapp.data.ApiNotesMapPoint
import com.jalvario.sjbapp.data.ApiNotesMapResponse
import com.jalvario.sjbapp.data.ApiNotesRegionIndexItem
import com.jalvario.sjbapp.data.ApiNotesRegionsResponse
import com.jalvario.sjbapp.data.ApiPlaceEntry
import com.jalvario.sjbapp.data.ApiSubmitReviewResponse
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive
import java.io.File
import java.time.LocalDate
import java.util.UUID
import kotlin.math.abs

/** A text in the app's three languages. */
@Serializable
class Texts(val ru: String, val en: String, val lv: String) {
    fun of(lang: String) = when (lang) { "en" -> en; "lv" -> lv; else -> ru }
}

@Serializable
class StubNote(
    val slug: String,
    val type: String,
    val country: String,
    val region: String,
    val lat: Double,
    val lon: Double,
    @SerialName("trip_date") val tripDate: String? = null,
    val title: Texts,
    val intro: Texts? = null,
    @SerialName("extra_info") val extraInfo: Texts? = null,
    val airport: List<ApiPlaceEntry> = emptyList(),
    val see: List<ApiPlaceEntry> = emptyList(),
    val stay: List<ApiPlaceEntry> = emptyList(),
    val eat: List<ApiPlaceEntry> = emptyList(),
)

@Serializable
class StubReview(
    val id: String,
    val note: String,
    val user: String,
    val rating: Int,
    val text: String,
    @SerialName("created_at") val createdAt: String,
)

@Serializable
class NotesSeed(
    val regions: Map<String, Texts>,
    val countries: Map<String, Texts>,
    val notes: List<StubNote>,
    val reviews: List<StubReview>,
)

/**
 * The travel notes (data/notes.json): lists by language, country and type, regions counted from
 * them, the map points, one note with its reviews and the community users from or been there, a
 * signed-in user's review, and the community highlights.
 */
object NotesApi : Area {
    private lateinit var seed: NotesSeed
    val reviews = mutableListOf<StubReview>()

    override fun reset() {
        seed = stubJson.decodeFromString(NotesSeed.serializer(), File(StubBackend.dataDir, "notes.json").readText())
        reviews.clear()
        reviews += seed.reviews
    }

    override fun register(routes: Routes) {
        routes.get("api/notes") { call ->
            val notes = seed.notes.filter { n ->
                call.query["country"].let { it == null || it == n.country } && call.query["type"].let { it == null || it == n.type }
            }
            reply(ApiNotesListResponse(notes.map { listItem(it, call.lang()) }))
        }
        routes.get("api/notes/regions") { call ->
            val lang = call.lang()
            val regions = seed.notes.filter { n -> call.query["type"].let { it == null || it == n.type } }
                .groupBy { it.region }
                .map { (region, notes) ->
                    ApiNotesRegionIndexItem(
                        region,
                        seed.regions.getValue(region).of(lang),
                        notes.groupBy { it.country }.map { (country, n) -> ApiNotesCountryIndexItem(country, countryName(country, lang), n.size) },
                    )
                }
            reply(ApiNotesRegionsResponse(regions))
        }
        routes.get("api/notes/map") {
            reply(ApiNotesMapResponse(seed.notes.map { ApiNotesMapPoint(it.lat, it.lon, it.title.ru, countryName(it.country, "ru"), it.slug, it.type) }))
        }
        routes.get("api/notes/{slug}") { call -> reply(detail(note(call), call.lang(), CommunityApi.optionalUser(call))) }
        routes.post("community/api/me/notes/{slug}/review") { call ->
            val user = CommunityApi.requireUser(call)
            val note = note(call)
            val rating = call.body["rating"]?.jsonPrimitive?.intOrNull
            if (rating == null || rating !in 1..5) throw HttpError(400, "Choose a rating from 1 to 5")
            reviews.removeAll { it.note == note.slug && it.user == user.id }
            val review = StubReview(UUID.randomUUID().toString(), note.slug, user.id, rating, call.str("text").orEmpty(), LocalDate.now().toString())
            reviews += review
            val (average, count) = stats(note.slug)
            reply(ApiSubmitReviewResponse(apiReview(review, user), average, count))
        }
        routes.delete("community/api/me/notes/{slug}/review") { call ->
            val user = CommunityApi.requireUser(call)
            val note = note(call)
            if (!reviews.removeAll { it.note == note.slug && it.user == user.id }) throw HttpError(404, "no review to delete")
            val (average, count) = stats(note.slug)
            reply(ApiDeleteReviewResponse(true, average, count))
        }
        routes.get("api/community-highlights") {
            val users = CommunityApi.users
            reply(
                ApiCommunityHighlightsResponse(
                    users.isNotEmpty(),
                    users.size,
                    users.take(5).map { ApiCommunityHighlightAvatar("${it.name.take(1)}${it.surname.take(1)}", it.avatarB64, it.color) },
                ),
            )
        }
    }

    private inline fun <reified T> reply(body: T) = ok(stubJson.encodeToJsonElement(kotlinx.serialization.serializer<T>(), body))

    private fun note(call: Call) = seed.notes.firstOrNull { it.slug == call.params["slug"] } ?: throw HttpError(404, "note not found")

    private fun countryName(code: String, lang: String) = seed.countries.getValue(code).of(lang)

    private fun listItem(n: StubNote, lang: String) = ApiNoteListItem(
        n.slug, n.title.of(lang), n.country, countryName(n.country, lang), n.region, seed.regions.getValue(n.region).of(lang),
        n.type, n.tripDate, n.intro?.of(lang).orEmpty().take(140),
    )

    private fun stats(slug: String): Pair<Double?, Int> {
        val ratings = reviews.filter { it.note == slug }.map { it.rating }
        return (if (ratings.isEmpty()) null else ratings.average()) to ratings.size
    }

    private fun apiReview(r: StubReview, viewer: StubUser?): ApiNoteReview {
        val u = CommunityApi.user(r.user)
        return ApiNoteReview(r.id, r.rating, r.text, r.createdAt, ApiNoteReviewAuthor(u.id, u.username, u.name, u.surname, u.color, u.avatarB64), viewer?.id == u.id)
    }

    private fun detail(n: StubNote, lang: String, viewer: StubUser?): ApiNoteDetail {
        val next = seed.notes.getOrNull(seed.notes.indexOf(n) + 1)
        // A city's travellers: a base in it makes them 'from', a route stop in it 'been'.
        fun inCity(p: StubPlace) = n.type == "city" && abs(p.lat - n.lat) < 0.1 && abs(p.lon - n.lon) < 0.2
        fun cityUser(u: StubUser) = ApiNoteCityUser(u.id, u.username, u.name, u.surname, u.color, u.avatarB64)
        val (average, count) = stats(n.slug)
        return ApiNoteDetail(
            slug = n.slug, title = n.title.of(lang), country = n.country, countryDisplay = countryName(n.country, lang), type = n.type,
            lat = n.lat, lon = n.lon, tripDate = n.tripDate, intro = n.intro?.of(lang).orEmpty(), extraInfo = n.extraInfo?.of(lang).orEmpty(),
            airport = n.airport, see = n.see, stay = n.stay, eat = n.eat,
            nextNote = next?.let { ApiNextNote(it.slug, it.title.of(lang), countryName(it.country, lang)) },
            communityFromUsers = CommunityApi.users.filter { u -> u.bases.any(::inCity) }.map(::cityUser),
            communityBeenUsers = CommunityApi.users.filter { u -> u.routes.any(::inCity) }.map(::cityUser),
            reviews = reviews.filter { it.note == n.slug }.map { apiReview(it, viewer) },
            reviewAverage = average, reviewCount = count,
        )
    }
}
