package com.jalvario.sjbapp.backend

/** api/push: the device tokens that receive notifications about new notes. */
object PushApi : Area {
    /** Registered tokens, each with its platform. */
    val tokens = mutableMapOf<String, String>()

    override fun reset() = tokens.clear()

    override fun register(routes: Routes) {
        routes.post("api/push/register") { call ->
            val (platform, token) = tokenOf(call)
            tokens[token] = platform
            ok()
        }
        routes.post("api/push/unregister") { call ->
            val (_, token) = tokenOf(call)
            if (tokens.remove(token) == null) throw HttpError(404, "token not registered")
            ok()
        }
    }

    private fun tokenOf(call: Call): Pair<String, String> {
        val token = call.str("token")?.takeIf { it.isNotBlank() } ?: throw HttpError(400, "token is required")
        val platform = call.str("platform")?.takeIf { it.isNotBlank() } ?: throw HttpError(400, "platform is required")
        return platform to token
    }
}
