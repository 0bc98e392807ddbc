/*
 * Exposes settings.t as a function value over ru, en and a nullable lv, returning its nullable
 * result.
 */
package com.jalvario.sjbapp.activity

import com.jalvario.sjbapp.settings.AppSettings

private class ActivitySaveTranslateRef(private val settings: AppSettings) : (String, String, String?) -> String? {
    override fun invoke(ru: String, en: String, lv: String?): String? = settings.t(ru, en, lv)
}
