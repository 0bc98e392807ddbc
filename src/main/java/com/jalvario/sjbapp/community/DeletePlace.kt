/*
 * Deletes a place by id through CommunityAuth.deleteBase with the given settings.
 */
package com.jalvario.sjbapp.community

import com.jalvario.sjbapp.settings.AppSettings

internal suspend fun deletePlace(auth: CommunityAuth, settings: AppSettings, id: String) =
    auth.deleteBase(settings, id)
