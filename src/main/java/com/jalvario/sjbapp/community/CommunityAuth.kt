/*
 * Keeps one shared community sign-in session: a bearer token stored in private SharedPreferences
 * and mirrored in a StateFlow, plus flows for the signed-in profile, a loading flag, a readable
 * error and the last link outcome. A token enters through handleRedirectUri, and the methods that
 * call the server read the current token, return early with null, false or an empty list when
 * there is none, and send it as a Bearer header. Failures pass through handleAuthError, where a
 * 401 drops the session and any other exception becomes a message. Place calls go through three
 * shared helpers that also re-fetch the profile so `me` matches the server. Compose screens reach
 * the instance through LocalCommunityAuth.
 */
package com.jalvario.sjbapp.community

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import androidx.compose.runtime.staticCompositionLocalOf
import com.jalvario.sjbapp.data.ApiChainLeg
import com.jalvario.sjbapp.data.ApiChainRequest
import com.jalvario.sjbapp.data.ApiClient
import com.jalvario.sjbapp.data.ApiCommunityMe
import com.jalvario.sjbapp.data.ApiConfig
import com.jalvario.sjbapp.data.ApiPlaceCandidate
import com.jalvario.sjbapp.data.ApiPlaceConfirmRequest
import com.jalvario.sjbapp.data.ApiPlaceQueryRequest
import com.jalvario.sjbapp.data.ApiPlaceSearchResponse
import com.jalvario.sjbapp.data.ApiPlaceSuggestRequest
import com.jalvario.sjbapp.data.ApiResolveResponse
import com.jalvario.sjbapp.data.ApiUpdateProfileRequest
import com.jalvario.sjbapp.data.friendlyErrorMessage
import com.jalvario.sjbapp.settings.AppSettings
import com.jalvario.sjbapp.ui.common.openExternally
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import retrofit2.HttpException

/**
 * There is no default value: reading LocalCommunityAuth outside a matching
 * CompositionLocalProvider runs this lambda and throws.
 */
val LocalCommunityAuth = staticCompositionLocalOf<CommunityAuth> {
    error("CommunityAuth не предоставлен — оберни экран в CompositionLocalProvider(LocalCommunityAuth provides ...)")
}

/**
 * The community identity: the bearer token issued after signing in with Google/Apple,
 * persisted to SharedPreferences so you stay signed in across launches. The community
 * server redirects back to `jalvario://community-auth?token=…` (or ?link=success&provider=…
 * for the link flow), which is handled by [handleRedirectUri].
 */
class CommunityAuth private constructor(context: Context) {
    /**
     * The application context is taken so the process-wide singleton holds no reference to an
     * Activity passed into getInstance.
     */
    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences("community_auth", Context.MODE_PRIVATE)

    /**
     * Seeded from preferences at construction, so a token saved in an earlier launch is restored
     * here; null when nothing was stored.
     */
    private val _token = MutableStateFlow(prefs.getString(KEY_TOKEN, null))
    val token: StateFlow<String?> = _token
    private val _me = MutableStateFlow<ApiCommunityMe?>(null)
    val me: StateFlow<ApiCommunityMe?> = _me
    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading
    private val _errorMessage = MutableStateFlow<String?>(null)
    val errorMessage: StateFlow<String?> = _errorMessage
    /** Outcome of a link attempt from a signed-in session: (success, provider). */
    private val _linkResult = MutableStateFlow<Pair<Boolean, String>?>(null)
    val linkResult: StateFlow<Pair<Boolean, String>?> = _linkResult

    /**
     * Depends only on the token, so this is true before refreshMe has loaded a profile into `me`.
     */
    val isSignedIn: Boolean get() = _token.value != null

    /** Handle a `jalvario://community-auth?...` redirect. Returns true if it was ours. */
    fun handleRedirectUri(uri: Uri): Boolean {
        // Any other scheme or host is left to the caller, which learns this from the false result.
        if (uri.scheme != "jalvario" || uri.host != "community-auth") return false
        val link = uri.getQueryParameter("link")
        // The link parameter wins over token. For example, `?link=failed&provider=apple` sets
        // linkResult to (false, "apple") and never reads a token. A missing provider becomes "".
        if (link != null) {
            _linkResult.value = (link == "success") to (uri.getQueryParameter("provider") ?: "")
            return true
        }
        // A matching redirect that has neither link nor token is not consumed and returns false.
        val token = uri.getQueryParameter("token") ?: return false
        setToken(token)
        return true
    }

    /**
     * The flow updates at once and the write is committed in the background by apply. Putting null
     * under KEY_TOKEN removes the stored key, which is how sign-out survives a restart.
     */
    private fun setToken(token: String?) {
        _token.value = token
        prefs.edit().putString(KEY_TOKEN, token).apply()
    }

    /**
     * Does nothing when signed out. The app's language code is sent with the request, and the
     * returned profile replaces `me`.
     */
    suspend fun refreshMe(settings: AppSettings) {
        val token = _token.value ?: return
        _isLoading.value = true
        try {
            _me.value = ApiClient.service.getCommunityMe(token.asBearer(), settings.language.value.code)
            _errorMessage.value = null
        } catch (e: Exception) {
            handleAuthError(e, settings)
        } finally {
            _isLoading.value = false
        }
    }

    /**
     * The token is captured before local state is cleared, so the UI shows a signed-out state
     * before the network call. If the server logout fails, the error is ignored because the
     * session is already gone locally.
     */
    suspend fun signOut() {
        val token = _token.value
        setToken(null)
        _me.value = null
        _errorMessage.value = null
        if (token != null) try {
            ApiClient.service.communityLogout(token.asBearer())
        } catch (_: Exception) {
        }
    }

    /**
     * A 401 means the server no longer accepts the token, so the session ends without showing any
     * message. Every other exception keeps the session and becomes a user-facing text through
     * friendlyErrorMessage.
     */
    private fun handleAuthError(e: Exception, settings: AppSettings) {
        if (e is HttpException && e.code() == 401) {
            setToken(null)
            _me.value = null
            _errorMessage.value = null
        } else _errorMessage.value = friendlyErrorMessage(e, settings)
    }

    /**
     * Begin linking a provider to the logged-in account: fetch a `link_start` token,
     * then open the provider's community login page in a browser with `link_start`
     * appended; that web flow redirects back to `community-auth?link=...`.
     */
    suspend fun beginLinkGoogle(context: Context, settings: AppSettings) =
        beginLink(context, settings, "auth/google/login/mobile")

    suspend fun beginLinkApple(context: Context, settings: AppSettings) =
        beginLink(context, settings, "auth/apple/login/mobile")

    /**
     * Linking needs an existing session. The earlier linkResult is cleared so the next redirect's
     * outcome is seen as new. isLoading covers only the startLink request, not the browser flow,
     * which ends later in handleRedirectUri.
     */
    private suspend fun beginLink(context: Context, settings: AppSettings, path: String) {
        val token = _token.value ?: return
        _linkResult.value = null; _isLoading.value = true
        try {
            val start = ApiClient.service.startLink(token.asBearer())
            // This is plain string concatenation: the base URL, then a path such as
            // "auth/google/login/mobile", then the start token as the link_start query value.
            val url = ApiConfig.COMMUNITY_BASE_URL + path + "?link_start=" + start.linkStart
            openExternally(context, url)
            _errorMessage.value = null
        } catch (e: Exception) {
            handleAuthError(e, settings)
        } finally {
            _isLoading.value = false
        }
    }

    /**
     * Update the editable profile fields (name/surname/username, avatar, bio and the
     * social-link handles) in one request; the server returns the updated
     * [ApiCommunityMe]. Fields left null are passed as null.
     */
    suspend fun updateProfile(
        settings: AppSettings,
        name: String? = null,
        surname: String? = null,
        username: String? = null,
        avatarB64: String? = null,
        bio: String? = null,
        socialFacebook: String? = null,
        socialInstagram: String? = null,
        socialTelegram: String? = null,
        socialYoutube: String? = null,
    ) {
        // Every profile field is sent, including nulls, and the server's reply replaces `me`
        // directly without a separate refreshMe.
        val token = _token.value ?: return
        _isLoading.value = true
        try {
            _me.value = ApiClient.service.updateCommunityProfile(
                token.asBearer(),
                ApiUpdateProfileRequest(
                    name,
                    surname,
                    username,
                    avatarB64,
                    bio,
                    socialFacebook,
                    socialInstagram,
                    socialTelegram,
                    socialYoutube,
                ),
            )
            _errorMessage.value = null
        } catch (e: Exception) {
            handleAuthError(e, settings)
        } finally {
            _isLoading.value = false
        }
    }

    /**
     * Delete the community account on the server, then sign out locally.
     */
    suspend fun deleteAccount(settings: AppSettings) {
        // Once the server confirms the deletion, the token and profile are dropped locally just as
        // in signOut, but no logout request is made.
        val token = _token.value ?: return
        _isLoading.value = true
        try {
            ApiClient.service.deleteCommunityAccount(token.asBearer())
            setToken(null)
            _me.value = null
        } catch (e: Exception) {
            handleAuthError(e, settings)
        } finally {
            _isLoading.value = false
        }
    }

    // --- places --------------------------------

    suspend fun addBase(settings: AppSettings, query: String): ApiPlaceSearchResponse? =
        placeQuery(settings) { ApiClient.service.addBase(it, ApiPlaceQueryRequest(query)) }

    /**
     * Adding or editing a place takes two steps: addBase or editBase sends free text through
     * placeQuery. When the reply is not yet "saved", the chosen candidate is committed here
     * through placeConfirm.
     */
    suspend fun confirmBase(settings: AppSettings, candidate: ApiPlaceCandidate): ApiPlaceSearchResponse? =
        placeConfirm(settings, candidate) { tok, req -> ApiClient.service.confirmBase(tok, req) }

    /**
     * Delete calls return nothing; success shows only as a refreshed `me`.
     */
    suspend fun deleteBase(settings: AppSettings, id: String) =
        placeDelete(settings) { ApiClient.service.deleteBase(it, id) }

    suspend fun editBase(settings: AppSettings, id: String, query: String): ApiPlaceSearchResponse? =
        placeQuery(settings) { ApiClient.service.editBase(it, id, ApiPlaceQueryRequest(query)) }

    suspend fun confirmEditBase(settings: AppSettings, id: String, candidate: ApiPlaceCandidate): ApiPlaceSearchResponse? =
        placeConfirm(settings, candidate) { tok, req -> ApiClient.service.confirmEditBase(tok, id, req) }

    /**
     * Routes also carry the base or route they continue from and the transport, all sent in the
     * query body next to the text.
     */
    suspend fun addRoute(
        settings: AppSettings,
        query: String,
        fromBaseId: String,
        fromRouteId: String,
        transport: String,
    ): ApiPlaceSearchResponse? =
        placeQuery(settings) {
            ApiClient.service.addRoute(it, ApiPlaceQueryRequest(query, fromBaseId, fromRouteId, transport))
        }

    /**
     * The route context is copied into the confirm body. Base confirms leave these three fields
     * null.
     */
    suspend fun confirmRoute(
        settings: AppSettings,
        candidate: ApiPlaceCandidate,
        fromBaseId: String,
        fromRouteId: String,
        transport: String,
    ): ApiPlaceSearchResponse? =
        placeConfirm(settings, candidate, fromBaseId, fromRouteId, transport) { tok, req ->
            ApiClient.service.confirmRoute(tok, req)
        }

    suspend fun deleteRoute(settings: AppSettings, id: String) =
        placeDelete(settings) { ApiClient.service.deleteRoute(it, id) }

    suspend fun editRoute(
        settings: AppSettings,
        id: String,
        query: String,
        fromBaseId: String,
        fromRouteId: String,
        transport: String,
    ): ApiPlaceSearchResponse? =
        placeQuery(settings) {
            ApiClient.service.editRoute(it, id, ApiPlaceQueryRequest(query, fromBaseId, fromRouteId, transport))
        }

    suspend fun confirmEditRoute(
        settings: AppSettings,
        id: String,
        candidate: ApiPlaceCandidate,
        fromBaseId: String,
        fromRouteId: String,
        transport: String,
    ): ApiPlaceSearchResponse? =
        placeConfirm(settings, candidate, fromBaseId, fromRouteId, transport) { tok, req ->
            ApiClient.service.confirmEditRoute(tok, id, req)
        }

    /**
     * Resolve a free-text route query on the server, or null when signed out or on error.
     */
    suspend fun resolveRoute(settings: AppSettings, query: String): ApiResolveResponse? {
        // Only looks up the query, so unlike placeQuery it never refreshes `me`.
        val token = _token.value ?: return null
        _isLoading.value = true
        return try {
            val res = ApiClient.service.resolveRoute(token.asBearer(), ApiPlaceQueryRequest(query))
            _errorMessage.value = null
            res
        } catch (e: Exception) {
            handleAuthError(e, settings)
            null
        } finally {
            _isLoading.value = false
        }
    }

    /**
     * Place suggestions for a typed query in the current app language. Returns an empty
     * list when signed out or on any failure; a 401 additionally clears the session.
     */
    suspend fun suggestPlaces(settings: AppSettings, query: String): List<ApiPlaceCandidate> {
        // This call never touches isLoading or errorMessage. Only a 401 reaches handleAuthError
        // and ends the session; any other failure just returns an empty list.
        val token = _token.value ?: return emptyList()
        return try {
            ApiClient.service.suggestPlaces(
                token.asBearer(),
                ApiPlaceSuggestRequest(query, settings.language.value.code),
            ).candidates
        } catch (e: Exception) {
            if (e is HttpException && e.code() == 401) handleAuthError(e, settings)
            emptyList()
        }
    }

    /**
     * Save a route chain starting from a base in one request and refresh `me` on
     * success. Returns false when signed out, when there are no legs, or on error.
     */
    suspend fun addRouteChain(settings: AppSettings, fromBaseId: String, legs: List<ApiChainLeg>): Boolean {
        val token = _token.value ?: return false
        // An empty chain is rejected before any request is made.
        if (legs.isEmpty()) return false
        _isLoading.value = true
        return try {
            ApiClient.service.addRouteChain(token.asBearer(), ApiChainRequest(fromBaseId, legs))
            // refreshMe catches its own errors, so a failed refresh still lets this return true.
            // Its own finally also sets isLoading to false before this method reaches its finally.
            refreshMe(settings)
            _errorMessage.value = null
            true
        } catch (e: Exception) {
            handleAuthError(e, settings)
            false
        } finally {
            _isLoading.value = false
        }
    }

    /** A place query; refreshes `me` when the server reports the place as saved. */
    private suspend fun placeQuery(
        settings: AppSettings,
        call: suspend (String) -> ApiPlaceSearchResponse,
    ): ApiPlaceSearchResponse? {
        val token = _token.value ?: return null
        _isLoading.value = true
        return try {
            val res = call(token.asBearer())
            // Only the status "saved" triggers a refresh. Any other status returns the response
            // unchanged for the caller to act on, for example to show candidates.
            if (res.status == "saved") refreshMe(settings)
            _errorMessage.value = null
            res
        } catch (e: Exception) {
            handleAuthError(e, settings)
            null
        } finally {
            _isLoading.value = false
        }
    }

    /** A place action that commits a chosen candidate, then refreshes `me` on success. */
    private suspend fun placeConfirm(
        settings: AppSettings,
        candidate: ApiPlaceCandidate,
        fromBaseId: String? = null,
        fromRouteId: String? = null,
        transport: String? = null,
        call: suspend (String, ApiPlaceConfirmRequest) -> ApiPlaceSearchResponse,
    ): ApiPlaceSearchResponse? {
        val token = _token.value ?: return null
        _isLoading.value = true
        return try {
            // The body takes the candidate's city, cityEn, country, lat and lon, followed by the
            // optional route context.
            val body = ApiPlaceConfirmRequest(
                candidate.city, candidate.cityEn, candidate.country, candidate.lat, candidate.lon,
                fromBaseId, fromRouteId, transport,
            )
            val res = call(token.asBearer(), body)
            // Unlike placeQuery, the profile is refreshed after every successful commit, whatever
            // status comes back.
            refreshMe(settings)
            _errorMessage.value = null
            res
        } catch (e: Exception) {
            handleAuthError(e, settings)
            null
        } finally {
            _isLoading.value = false
        }
    }

    /** A place delete that just refreshes `me` on success. */
    private suspend fun placeDelete(settings: AppSettings, call: suspend (String) -> Unit) {
        // On success errorMessage is left as it was; only the refresh and the error path change
        // it.
        val token = _token.value ?: return
        _isLoading.value = true
        try {
            call(token.asBearer())
            refreshMe(settings)
        } catch (e: Exception) {
            handleAuthError(e, settings)
        } finally {
            _isLoading.value = false
        }
    }

    /**
     * Turns a raw token into the Authorization header value, for example "abc" becomes "Bearer
     * abc".
     */
    private fun String.asBearer() = "Bearer $this"

    companion object {
        private const val KEY_TOKEN = "community.token"

        @Volatile private var instance: CommunityAuth? = null
        /**
         * The context is used only on first creation; later calls return the existing instance and
         * ignore the argument.
         */
        fun getInstance(context: Context): CommunityAuth =
            instance ?: synchronized(this) { instance ?: CommunityAuth(context).also { instance = it } }
    }
}
