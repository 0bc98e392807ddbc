/*
 * Stand-in for the app's backend, which can't be had here: a small HTTP server on 127.0.0.1 (JDK
 * HttpServer, kotlinx-serialization), state in memory, seeded from the data files in
 * stubs/backend/data. It is compiled for the tests and the start, not into the app. Each area of
 * the API registers its routes from its own file (PushApi.kt, ...).
 */
package com.jalvario.sjbapp.backend

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.Executors

/** A wrong request: answered with `{"error": message}` and this status. */
class HttpError(val status: Int, message: String) : Exception(message)

class Reply(val status: Int, val body: String, val location: String? = null)

/** One request, with the `{name}` parts of its route in [params]. */
class Call(
    val method: String,
    val params: Map<String, String>,
    val query: Map<String, String>,
    private val headers: Map<String, String>,
    private val rawBody: String,
) {
    val body: JsonObject by lazy {
        if (rawBody.isBlank()) JsonObject(emptyMap())
        else runCatching { Json.parseToJsonElement(rawBody).jsonObject }.getOrElse { throw HttpError(400, "invalid JSON") }
    }

    fun str(key: String): String? = (body[key] as? JsonPrimitive)?.contentOrNull
    fun header(name: String): String? = headers[name.lowercase()]
    fun bearer(): String? = header("Authorization")?.removePrefix("Bearer ")?.takeIf { it.isNotBlank() }
    fun lang(): String = query["lang"] ?: str("lang") ?: "ru"
}

@OptIn(kotlinx.serialization.ExperimentalSerializationApi::class)
val stubJson = Json { encodeDefaults = true; explicitNulls = false; ignoreUnknownKeys = true }

fun ok(body: JsonElement = buildJsonObject { put("ok", true) }, status: Int = 200) = Reply(status, body.toString())
fun redirect(url: String) = Reply(302, "", url)

class Routes {
    private class Route(val method: String, val regex: Regex, val names: List<String>, val handler: (Call) -> Reply)
    private val list = mutableListOf<Route>()

    fun on(method: String, pattern: String, handler: (Call) -> Reply) {
        val names = Regex("\\{(\\w+)}").findAll(pattern).map { it.groupValues[1] }.toList()
        val regex = Regex(pattern.replace(Regex("\\{\\w+}"), "([^/]+)"))
        list += Route(method, regex, names, handler)
    }

    fun get(pattern: String, handler: (Call) -> Reply) = on("GET", pattern, handler)
    fun post(pattern: String, handler: (Call) -> Reply) = on("POST", pattern, handler)
    fun delete(pattern: String, handler: (Call) -> Reply) = on("DELETE", pattern, handler)
    fun patch(pattern: String, handler: (Call) -> Reply) = on("PATCH", pattern, handler)

    fun dispatch(method: String, path: String, make: (Map<String, String>) -> Call): Reply {
        val matches = list.mapNotNull { r -> r.regex.matchEntire(path)?.let { r to it } }
        if (matches.isEmpty()) throw HttpError(404, "not found: $path")
        val (route, m) = matches.firstOrNull { it.first.method == method } ?: throw HttpError(405, "method not allowed")
        return route.handler(make(route.names.zip(m.groupValues.drop(1)).toMap()))
    }
}

object StubBackend {
    /** The folder of the seed data files; a run from elsewhere names it with -Dsjbapp.stubData. */
    val dataDir = File(System.getProperty("sjbapp.stubData") ?: "stubs/backend/data")

    private val areas: List<Area> = listOf(PushApi, CommunityApi, ProfileApi, FlightsApi, NotesApi, CommunityViewsApi, ActivityApi)
    private var server: HttpServer? = null

    /** Starts the server once, points the app at it and returns its base URL. */
    @Synchronized
    fun start(): String {
        server?.let { return url(it) }
        val routes = Routes()
        areas.forEach { it.reset(); it.register(routes) }
        val s = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        s.createContext("/") { ex -> answer(ex, routes) }
        s.executor = Executors.newCachedThreadPool { r -> Thread(r, "stub-backend").apply { isDaemon = true } }
        s.start()
        server = s
        return url(s).also { System.setProperty("sjbapp.baseUrl", it) }
    }

    /** Back to the seeded state. */
    @Synchronized
    fun reset() = areas.forEach { it.reset() }

    fun stop() {
        server?.stop(0)
        server = null
    }

    private fun url(s: HttpServer) = "http://127.0.0.1:${s.address.port}/"

    private fun answer(ex: HttpExchange, routes: Routes) {
        val reply = try {
            val query = ex.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
                val (k, v) = (it.split('=', limit = 2) + "").take(2)
                URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(v, "UTF-8")
            }
            val headers = ex.requestHeaders.entries.associate { it.key.lowercase() to it.value.first() }
            val body = ex.requestBody.readBytes().decodeToString()
            synchronized(this) {
                routes.dispatch(ex.requestMethod, ex.requestURI.path.removePrefix("/")) { params ->
                    Call(ex.requestMethod, params, query, headers, body)
                }
            }
        } catch (e: HttpError) {
            Reply(e.status, buildJsonObject { put("error", e.message) }.toString())
        } catch (e: Exception) {
            Reply(500, buildJsonObject { put("error", e.toString()) }.toString())
        }
        reply.location?.let { ex.responseHeaders.add("Location", it) }
        val bytes = reply.body.toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(reply.status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }
}

/** One part of the API: its state, seeded again by [reset], and its routes. */
interface Area {
    fun reset()
    fun register(routes: Routes)
}
