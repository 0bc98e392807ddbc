package com.jalvario.sjbapp.backend

import com.jalvario.sjbapp.data.ApiActivityComment
import com.jalvario.sjbapp.data.ApiActivityDetail
import com.jalvario.sjbapp.data.ApiActivityListResponse
import com.jalvario.sjbapp.data.ApiActivitySummary
import com.jalvario.sjbapp.data.ApiCreateActivityRequest
import com.jalvario.sjbapp.data.ApiToggleLikeResponse
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.encodeToJsonElement
import java.time.Instant

/**
 * community/api/me/activities: the signed-in user's recorded activities with their likes and
 * comments, kept in memory (nothing seeded). Another user's activity is as unknown as a missing one.
 */
object ActivityApi : Area {
    class StubActivity(val ownerId: String, var detail: ApiActivityDetail, val likers: MutableSet<String> = mutableSetOf())

    /** Newest first. */
    val activities = mutableListOf<StubActivity>()
    /** Requests that reached this area, with or without a session. */
    var requests = 0
    private var nextId = 1

    override fun reset() {
        activities.clear(); requests = 0; nextId = 1
    }

    private fun user(call: Call): StubUser {
        requests++
        return CommunityApi.requireUser(call)
    }

    private fun owned(call: Call): Pair<StubUser, StubActivity> {
        val user = user(call)
        val id = call.params.getValue("id")
        return user to (activities.firstOrNull { it.ownerId == user.id && it.detail.id == id } ?: throw HttpError(404, "activity not found"))
    }

    private fun summary(d: ApiActivityDetail) = ApiActivitySummary(
        d.id, d.category, d.title, d.distanceM, d.durationS, d.elevationGainM, d.peakElevationM, d.records,
        d.isPublic, d.startedAt, d.endedAt, d.createdAt,
    )

    private inline fun <reified T> reply(value: T, status: Int = 200) = ok(stubJson.encodeToJsonElement(value), status)

    override fun register(routes: Routes) {
        val base = "community/api/me/activities"
        routes.get(base) { call ->
            val user = user(call)
            reply(ApiActivityListResponse(activities.filter { it.ownerId == user.id }.map { summary(it.detail) }))
        }
        routes.post(base) { call ->
            val user = user(call)
            val body = runCatching { stubJson.decodeFromJsonElement(ApiCreateActivityRequest.serializer(), call.body) }
                .getOrElse { throw HttpError(400, "invalid activity") }
            if (body.title.isBlank()) throw HttpError(400, "title is required")
            val detail = ApiActivityDetail(
                id = "a${nextId++}", category = body.category, title = body.title.trim().take(120),
                distanceM = body.distanceM, durationS = body.durationS, elevationGainM = body.elevationGainM,
                peakElevationM = body.points.mapNotNull { it.ele }.maxOrNull(), isPublic = body.isPublic,
                startedAt = body.startedAt, endedAt = body.endedAt, createdAt = Instant.now().toString(),
                points = body.points, photos = body.photos,
            )
            activities.add(0, StubActivity(user.id, detail))
            reply(summary(detail), 201)
        }
        routes.get("$base/{id}") { call ->
            val (user, a) = owned(call)
            reply(a.detail.copy(likesCount = a.likers.size, viewerHasLiked = user.id in a.likers))
        }
        routes.patch("$base/{id}") { call ->
            val (_, a) = owned(call)
            // A field left out or sent as null keeps its value.
            call.str("title")?.let { title ->
                if (title.isBlank()) throw HttpError(400, "title is required")
                a.detail = a.detail.copy(title = title.trim().take(120))
            }
            (call.body["is_public"] as? JsonPrimitive)?.booleanOrNull?.let { a.detail = a.detail.copy(isPublic = it) }
            reply(summary(a.detail))
        }
        routes.delete("$base/{id}") { call ->
            activities.remove(owned(call).second)
            ok()
        }
        routes.post("$base/{id}/like") { call ->
            val (user, a) = owned(call)
            if (!a.likers.remove(user.id)) a.likers += user.id
            reply(ApiToggleLikeResponse(user.id in a.likers, a.likers.size))
        }
        routes.post("$base/{id}/comments") { call ->
            val (user, a) = owned(call)
            val text = call.str("text")?.trim()?.takeIf { it.isNotEmpty() } ?: throw HttpError(400, "text is required")
            val comment = ApiActivityComment("c${nextId++}", text, user.id, "${user.name} ${user.surname}", Instant.now().toString())
            a.detail = a.detail.copy(comments = a.detail.comments + comment)
            reply(comment)
        }
        routes.delete("$base/{id}/comments/{commentId}") { call ->
            val (_, a) = owned(call)
            val commentId = call.params.getValue("commentId")
            if (a.detail.comments.none { it.id == commentId }) throw HttpError(404, "comment not found")
            a.detail = a.detail.copy(comments = a.detail.comments.filterNot { it.id == commentId })
            ok()
        }
    }
}
