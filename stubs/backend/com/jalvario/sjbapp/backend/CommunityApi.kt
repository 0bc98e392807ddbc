package com.jalvario.sjbapp.backend

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import java.io.File
import java.net.URLEncoder
import java.util.UUID

/** A base or a route stop of a community user. */
@Serializable
data class StubPlace(
    val id: String,
    var city: String,
    @SerialName("city_en") var cityEn: String? = null,
    var country: String,
    @SerialName("country_ru") var countryRu: String? = null,
    var region: String,
    var lat: Double,
    var lon: Double,
    @SerialName("from_base_id") var fromBaseId: String? = null,
    @SerialName("from_route_id") var fromRouteId: String? = null,
    var transport: String? = null,
)

@Serializable
data class StubUser(
    val id: String,
    var name: String,
    var surname: String,
    var username: String? = null,
    var email: String? = null,
    var color: String,
    @SerialName("avatar_b64") var avatarB64: String? = null,
    var bio: String? = null,
    @SerialName("social_facebook") var socialFacebook: String? = null,
    @SerialName("social_instagram") var socialInstagram: String? = null,
    @SerialName("social_telegram") var socialTelegram: String? = null,
    @SerialName("social_youtube") var socialYoutube: String? = null,
    val providers: MutableList<String> = mutableListOf(),
    val bases: MutableList<StubPlace> = mutableListOf(),
    val routes: MutableList<StubPlace> = mutableListOf(),
)

/**
 * The community's users and sessions: seeded users from data/community-users.json, the stand-in
 * sign-in pages of Google and Apple, link start, logout, and the bearer-token check that every
 * signed-in endpoint uses.
 */
object CommunityApi : Area {
    val users = mutableListOf<StubUser>()
    /** Session token -> user id. */
    val sessions = mutableMapOf<String, String>()
    /** link_start -> user id, for the link flow. */
    private val linkStarts = mutableMapOf<String, String>()

    override fun reset() {
        users.clear(); sessions.clear(); linkStarts.clear()
        val file = File(StubBackend.dataDir, "community-users.json")
        users += stubJson.decodeFromString(ListSerializer(StubUser.serializer()), file.readText())
    }

    /** The signed-in user of this call; 401 without a known token. */
    fun requireUser(call: Call): StubUser {
        val token = call.bearer() ?: throw HttpError(401, "sign-in required")
        val id = sessions[token] ?: throw HttpError(401, "session expired")
        return users.firstOrNull { it.id == id } ?: throw HttpError(401, "session expired")
    }

    /** The signed-in user when a known token is sent, else null. */
    fun optionalUser(call: Call): StubUser? = runCatching { requireUser(call) }.getOrNull()

    fun user(id: String): StubUser = users.firstOrNull { it.id == id } ?: throw HttpError(404, "user not found")

    fun newSession(user: StubUser): String = UUID.randomUUID().toString().also { sessions[it] = user.id }

    override fun register(routes: Routes) {
        // The provider's sign-in page, stood in for: it signs in the stand-in account of that
        // provider (made on first use) and sends the browser back to the app.
        routes.get("community/auth/{provider}/login/mobile") { call ->
            val provider = call.params.getValue("provider")
            if (provider !in listOf("google", "apple")) throw HttpError(404, "unknown provider")
            val linkStart = call.query["link_start"]
            if (linkStart != null) {
                val user = user(linkStarts.remove(linkStart) ?: throw HttpError(400, "link expired"))
                if (provider !in user.providers) user.providers += provider
                redirect("jalvario://community-auth?link=success&provider=$provider")
            } else {
                val email = "$provider.user@example.org"
                val user = users.firstOrNull { it.email == email } ?: StubUser(
                    id = "u" + (users.size + 1) + "-" + UUID.randomUUID().toString().take(4),
                    name = provider.replaceFirstChar { it.uppercase() },
                    surname = "Traveller",
                    email = email,
                    color = "#3E7CF2",
                    providers = mutableListOf(provider),
                ).also { users += it }
                redirect("jalvario://community-auth?token=" + URLEncoder.encode(newSession(user), "UTF-8"))
            }
        }
        routes.post("community/auth/link/start") { call ->
            val user = requireUser(call)
            val start = UUID.randomUUID().toString()
            linkStarts[start] = user.id
            ok(buildJsonObject { put("link_start", start) })
        }
        routes.post("community/auth/mobile/logout") { call ->
            sessions.remove(call.bearer() ?: throw HttpError(401, "sign-in required"))
            ok()
        }
    }
}
