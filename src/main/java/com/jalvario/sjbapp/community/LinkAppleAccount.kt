/*
 * Hands Apple account linking to CommunityAuth, passing the Android context and settings
 * unchanged.
 */
package com.jalvario.sjbapp.community

import android.content.Context
import com.jalvario.sjbapp.settings.AppSettings

/** Starts linking an Apple account. */
internal suspend fun linkAppleAccount(
    auth: CommunityAuth,
    context: Context,
    settings: AppSettings,
) {
    auth.beginLinkApple(context, settings)
}
