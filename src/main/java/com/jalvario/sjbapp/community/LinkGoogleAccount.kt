/*
 * Hands Google account linking to CommunityAuth, passing the Android context and app settings
 * unchanged.
 */
package com.jalvario.sjbapp.community

import android.content.Context
import com.jalvario.sjbapp.settings.AppSettings

/** Starts linking a Google account. */
internal suspend fun linkGoogleAccount(
    auth: CommunityAuth,
    context: Context,
    settings: AppSettings,
) {
    auth.beginLinkGoogle(context, settings)
}
