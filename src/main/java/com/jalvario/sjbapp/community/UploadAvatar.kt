/*
 * Sends a loadAndEncodeAvatar result for the picked image as avatarB64 through updateProfile.
 */
package com.jalvario.sjbapp.community

import android.content.Context
import android.net.Uri
import com.jalvario.sjbapp.settings.AppSettings

suspend fun uploadAvatar(context: Context, uri: Uri, auth: CommunityAuth, settings: AppSettings) {
    val b64 = loadAndEncodeAvatar(context, uri)
    // A null encoding skips the update without any error.
    if (b64 != null) auth.updateProfile(settings, avatarB64 = b64)
}
