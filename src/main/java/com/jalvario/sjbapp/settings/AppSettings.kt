package com.jalvario.sjbapp.settings

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

val LocalAppSettings = staticCompositionLocalOf<AppSettings> {
    error("AppSettings не предоставлены — оберни экран в CompositionLocalProvider(LocalAppSettings provides ...)")
}

/**
 * The user's language and appearance, kept in SharedPreferences so a new instance starts with
 * what was chosen last.
 */
class AppSettings private constructor(context: Context) {
    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences("app_settings", Context.MODE_PRIVATE)

    /**
     * A missing or unknown stored code falls back to RU.
     */
    private val _language = MutableStateFlow(
        AppLanguage.entries.firstOrNull { it.code == prefs.getString(KEY_LANGUAGE, null) } ?: AppLanguage.RU
    )
    val language: StateFlow<AppLanguage> = _language

    /** The same language as snapshot state, so every composable that calls [t] relabels on a change. */
    private var current by mutableStateOf(_language.value)

    private val _colorScheme = MutableStateFlow(
        AppColorScheme.entries.firstOrNull { it.name == prefs.getString(KEY_COLOR_SCHEME, null) } ?: AppColorScheme.SYSTEM
    )
    val colorScheme: StateFlow<AppColorScheme> = _colorScheme

    /**
     * All three must move together: the flow for collectors, current for t(), and prefs for the
     * next start. apply() writes in the background.
     */
    fun setLanguage(language: AppLanguage) {
        _language.value = language
        current = language
        prefs.edit().putString(KEY_LANGUAGE, language.code).apply()
    }

    fun setColorScheme(scheme: AppColorScheme) {
        _colorScheme.value = scheme
        prefs.edit().putString(KEY_COLOR_SCHEME, scheme.name).apply()
    }

    /** The text for the current language, given in Russian, English and Latvian. */
    fun t(ru: String, en: String, lv: String): String = when (current) {
        AppLanguage.RU -> ru
        AppLanguage.EN -> en
        AppLanguage.LV -> lv
    }

    /** As [t], for a Latvian text that may be missing. */
    @JvmName("tOptional")
    fun t(ru: String, en: String, lv: String?): String? = when (current) {
        AppLanguage.RU -> ru
        AppLanguage.EN -> en
        AppLanguage.LV -> lv
    }

    companion object {
        private const val KEY_LANGUAGE = "settings.language"
        private const val KEY_COLOR_SCHEME = "settings.color_scheme"

        @Volatile private var instance: AppSettings? = null
        /**
         * Double-checked locking over the volatile field. Only the first caller's context is used,
         * and only its applicationContext is kept.
         */
        fun getInstance(context: Context): AppSettings =
            instance ?: synchronized(this) { instance ?: AppSettings(context).also { instance = it } }
    }
}
