/*
 * Holds the signed-in user's sport activities in memory as observable state and keeps them in step
 * with a REST backend. One process-wide instance reads the current bearer token from CommunityAuth
 * on each call, so every operation does nothing, or returns null, when no token is present. Each
 * suspend call sends one request through ApiClient.service. On success it patches the cached list
 * and clears the error; on any exception it stores a message from friendlyErrorMessage. Only
 * refresh and create toggle the loading flag, while details and comments go back to the caller and
 * are never cached.
 */
package com.jalvario.sjbapp.activity

import android.content.Context
import com.jalvario.sjbapp.community.CommunityAuth
import com.jalvario.sjbapp.data.ApiActivityComment
import com.jalvario.sjbapp.data.ApiActivityDetail
import com.jalvario.sjbapp.data.ApiActivitySummary
import com.jalvario.sjbapp.data.ApiAddCommentRequest
import com.jalvario.sjbapp.data.ApiClient
import com.jalvario.sjbapp.data.ApiCreateActivityRequest
import com.jalvario.sjbapp.data.ApiUpdateActivityRequest
import com.jalvario.sjbapp.data.friendlyErrorMessage
import com.jalvario.sjbapp.settings.AppSettings
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Stav sportovních aktivit.
 *
 * In-memory StateFlow, synchronizace přes REST.
 */
class ActivityManager private constructor(private val appContext: Context) {

    companion object {
        @Volatile
        private var instance: ActivityManager? = null
        /**
         * Double-checked locking: the second null check inside synchronized stops two racing
         * threads from each building an instance, and keeping applicationContext avoids holding on
         * to a shorter-lived context.
         */
        fun getInstance(context: Context): ActivityManager = instance ?: synchronized(this) {
            instance ?: ActivityManager(context.applicationContext).also { instance = it }
        }
    }

    private val _activities = MutableStateFlow<List<ApiActivitySummary>>(emptyList())
    val activities: StateFlow<List<ApiActivitySummary>> = _activities

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading

    private val _errorMessage = MutableStateFlow<String?>(null)
    val errorMessage: StateFlow<String?> = _errorMessage

    /**
     * Read again on every access, so signing in or out affects the next request without recreating
     * the manager.
     */
    private val token: String? get() = CommunityAuth.getInstance(appContext).token.value

    /** Stáhne seznam aktivit autorizovaného uživatele. */
    suspend fun refresh(settings: AppSettings) {
        val t = token ?: return
        _isLoading.value = true
        try {
            val response = ApiClient.service.getMyActivities("Bearer $t")
            // Replaces the whole list with the server's copy; if the request throws, the previous
            // list stays visible.
            _activities.value = response.activities
            _errorMessage.value = null
        } catch (e: Exception) {
            _errorMessage.value = friendlyErrorMessage(e, settings)
        } finally {
            _isLoading.value = false
        }
    }

    /** Stáhne detail jedné aktivity. */
    suspend fun detail(id: String, settings: AppSettings): ApiActivityDetail? {
        val t = token ?: return null
        return try {
            val d = ApiClient.service.getActivityDetail("Bearer $t", id)
            // Unlike refresh, loading a detail leaves isLoading and the cached list untouched.
            _errorMessage.value = null
            d
        } catch (e: Exception) {
            _errorMessage.value = friendlyErrorMessage(e, settings)
            null
        }
    }

    /** Vytvoří aktivitu a přidá ji na začátek seznamu. */
    suspend fun create(body: ApiCreateActivityRequest, settings: AppSettings): ApiActivitySummary? {
        val t = token ?: return null
        _isLoading.value = true
        return try {
            val created = ApiClient.service.createActivity("Bearer $t", body)
            // Prepends the new item so it shows first, e.g. [A, B] becomes [C, A, B].
            _activities.value = listOf(created) + _activities.value
            _errorMessage.value = null
            created
        } catch (e: Exception) {
            _errorMessage.value = friendlyErrorMessage(e, settings)
            null
        } finally {
            _isLoading.value = false
        }
    }

    /** Přepne veřejnost aktivity. */
    suspend fun setVisibility(id: String, isPublic: Boolean, settings: AppSettings) {
        val t = token ?: return
        try {
            val updated = ApiClient.service.updateActivity("Bearer $t", id, ApiUpdateActivityRequest(isPublic = isPublic))
            // Swaps in the server's version by matching id; if the id is not in the cached list,
            // the list is unchanged and the updated item is not added.
            _activities.value = _activities.value.map { if (it.id == id) updated else it }
            _errorMessage.value = null
        } catch (e: Exception) {
            _errorMessage.value = friendlyErrorMessage(e, settings)
        }
    }

    /** Přejmenuje aktivitu (název se ořízne a zkrátí na max. 120 znaků). */
    suspend fun rename(id: String, title: String, settings: AppSettings) {
        val t = token ?: return
        val trimmed = title.trim()
        // A blank or whitespace-only title returns before any request and leaves the error state
        // as it was.
        if (trimmed.isEmpty()) return
        try {
            // Trims first and then cuts, so a 150-character title sends only its first 120
            // characters.
            val updated = ApiClient.service.updateActivity(
                "Bearer $t", id, ApiUpdateActivityRequest(title = trimmed.take(120)),
            )
            _activities.value = _activities.value.map { if (it.id == id) updated else it }
            _errorMessage.value = null
        } catch (e: Exception) {
            _errorMessage.value = friendlyErrorMessage(e, settings)
        }
    }

    /** Smaže aktivitu (backend + lokální stav). */
    suspend fun delete(id: String, settings: AppSettings) {
        val t = token ?: return
        try {
            ApiClient.service.deleteActivity("Bearer $t", id)
            // The item is removed locally only after the backend call returns; on failure it stays
            // in the list.
            _activities.value = _activities.value.filterNot { it.id == id }
            _errorMessage.value = null
        } catch (e: Exception) {
            _errorMessage.value = friendlyErrorMessage(e, settings)
        }
    }

    /** Přepne like aktivity. */
    suspend fun toggleLike(id: String, settings: AppSettings) {
        val t = token ?: return
        try {
            // The cached list is not updated here, so any like data in activities stays as it was
            // until the next refresh.
            ApiClient.service.toggleActivityLike("Bearer $t", id)
            _errorMessage.value = null
        } catch (e: Exception) {
            _errorMessage.value = friendlyErrorMessage(e, settings)
        }
    }

    /** Přidá komentář; vrátí vytvořený nebo null při chybě. */
    suspend fun addComment(id: String, text: String, settings: AppSettings): ApiActivityComment? {
        val t = token ?: return null
        return try {
            // The text is sent as given, without trimming, and the returned comment is not stored
            // by this class.
            val c = ApiClient.service.addActivityComment("Bearer $t", id, ApiAddCommentRequest(text))
            _errorMessage.value = null
            c
        } catch (e: Exception) {
            _errorMessage.value = friendlyErrorMessage(e, settings)
            null
        }
    }

    /** Smaže komentář. */
    suspend fun deleteComment(activityId: String, commentId: String, settings: AppSettings) {
        val t = token ?: return
        try {
            // Only the error state changes here; cached activities are left as they were.
            ApiClient.service.deleteActivityComment("Bearer $t", activityId, commentId)
            _errorMessage.value = null
        } catch (e: Exception) {
            _errorMessage.value = friendlyErrorMessage(e, settings)
        }
    }
}
