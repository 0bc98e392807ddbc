/*
 * Keeps one process-wide object for the push settings. It stores the enabled flag and the last FCM
 * token in SharedPreferences and exposes the flag and a pending note slug as StateFlows. Granting
 * permission saves the flag, asks Firebase for a token, stores it, and registers it with the
 * backend on a background scope. disable clears the flag, asks the backend to unregister the
 * stored token, and deletes the Firebase token. handleNotificationIntent puts a note slug into
 * state, and the UI clears it with consumePendingNoteSlug once the note is shown.
 */
package com.jalvario.sjbapp.push

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences

import com.google.firebase.messaging.FirebaseMessaging

import com.jalvario.sjbapp.data.ApiClient
import com.jalvario.sjbapp.data.PushTokenBody

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * Singleton-хранилище настроек push-уведомлений + мост между разрешением
 * на уведомления, Firebase-токеном и бэкендом.
 *
 * Флаг `enabled` читается из SharedPreferences при создании.
 */
class PushNotificationManager private constructor(context: Context) {

    /**
     * Only the application context is kept, so the long-lived singleton holds no Activity.
     */
    private val appContext = context.applicationContext

    private val prefs: SharedPreferences = appContext.getSharedPreferences(
        PREFS_NAME,
        Context.MODE_PRIVATE
    )

    /**
     * SupervisorJob keeps one failed launch from cancelling the others. The scope is never
     * cancelled and lives as long as the singleton.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Seeded from prefs, so the flag survives a process restart.
     */
    private val _isEnabled = MutableStateFlow(prefs.getBoolean(KEY_ENABLED, false))
    val isEnabled: StateFlow<Boolean> = _isEnabled

    /** Slug заметки, которую нужно открыть по тапу на push-уведомление. */
    private val _pendingNoteSlug = MutableStateFlow<String?>(null)
    val pendingNoteSlug: StateFlow<String?> = _pendingNoteSlug

    /** Сбрасывает pendingNoteSlug после обработки, чтобы экран не открывался повторно. */
    fun consumePendingNoteSlug() {
        _pendingNoteSlug.value = null
    }

    /** Достаёт slug из intent уведомления и кладёт его в state для UI. */
    fun handleNotificationIntent(intent: Intent?) {
        val slug = intent?.getStringExtra(EXTRA_SLUG)
        // A missing or empty slug leaves any already pending slug as it is.
        if (!slug.isNullOrEmpty()) {
            _pendingNoteSlug.value = slug
        }
    }

    fun onPermissionResolved(granted: Boolean) {
        _isEnabled.value = granted
        // The flow is updated at once, while apply writes the preference asynchronously.
        prefs.edit().putBoolean(KEY_ENABLED, granted).apply()

        if (granted) fetchAndRegisterToken()
    }

    fun disable() {
        _isEnabled.value = false
        prefs.edit().putBoolean(KEY_ENABLED, false).apply()

        // KEY_LAST_TOKEN is read but not removed, so the stored token remains after disabling.
        val token = prefs.getString(KEY_LAST_TOKEN, null)
        if (!token.isNullOrEmpty()) {
            // disable returns before the unregister request finishes, and a failure is only
            // printed.
            scope.launch {
                try {
                    ApiClient.service.unregisterPushToken(PushTokenBody("android", token))
                } catch (e: Exception) {
                    println("[push] Не удалось снять регистрацию токена на бэкенде: $e")
                }
            }
        }
        try {
            // The Firebase token is deleted whether or not a token was stored.
            FirebaseMessaging.getInstance().deleteToken()
        } catch (e: Exception) {
            println("[push] deleteToken() не удался (ожидаемо без настоящего Firebase-проекта): $e")
        }
    }

    /** Если push был включён ранее, заново получает и регистрирует токен. */
    fun registerIfPreviouslyEnabled() {
        if (_isEnabled.value) fetchAndRegisterToken()
    }

    /** Сохраняет FCM-токен и отправляет его на бэкенд. */
    fun registerToken(token: String) {
        // The token is saved before the backend call, so disable can unregister it even if this
        // registration fails.
        prefs.edit().putString(KEY_LAST_TOKEN, token).apply()
        scope.launch {
            try {
                ApiClient.service.registerPushToken(
                    PushTokenBody("android", token)
                )
            } catch (e: Exception) {
                println("[push] Не удалось зарегистрировать device token на бэкенде: $e")
            }
        }
    }

    private fun fetchAndRegisterToken() {
        FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
            if (task.isSuccessful) {
                // A successful task with a null result registers nothing.
                task.result?.let(::registerToken)
            } else {
                println("[push] Не удалось получить FCM token: ${task.exception}")
            }
        }
    }

    companion object {
        const val EXTRA_SLUG = "slug"

        private const val PREFS_NAME = "push_settings"
        private const val KEY_ENABLED = "push.enabled"
        private const val KEY_LAST_TOKEN = "push.last_token"

        @Volatile
        private var instance: PushNotificationManager? = null

        fun getInstance(context: Context): PushNotificationManager {
            // Double-checked locking on the @Volatile field creates one instance. The first
            // caller's context is the one used.
            return instance ?: synchronized(this) {
                instance ?: PushNotificationManager(context).also { instance = it }
            }
        }
    }
}
