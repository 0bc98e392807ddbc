package com.jalvario.sjbapp.activity

import com.jalvario.sjbapp.settings.AppSettings

/**
 * Wraps AppSettings.t as a three-argument function value; the third argument and the result may be
 * null.
 */
private class ActivitySaveTranslateRef(private val receiver: AppSettings) : (String, String, String?) -> String? {
    override fun invoke(p1: String, p2: String, p3: String?): String? = receiver.t(p1, p2, p3)
}
