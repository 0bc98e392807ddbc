package com.jalvario.sjbapp.settings

/** The app's languages: `code` is what the API's `lang` takes, `label` the name shown for it. */
enum class AppLanguage(val code: String, val label: String) {
    /**
     * Stored by code; changing a code resets a saved choice to RU.
     */
    RU("ru", "Русский"),
    EN("en", "English"),
    LV("lv", "Latviešu"),
}
