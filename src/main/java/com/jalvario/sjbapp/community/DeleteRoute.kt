/*
 * Deletes a route by id through CommunityAuth.deleteRoute with the given settings.
 */
package com.jalvario.sjbapp.community

import com.jalvario.sjbapp.settings.AppSettings

internal suspend fun deleteRoute(auth: CommunityAuth, settings: AppSettings, id: String) =
    auth.deleteRoute(settings, id)
