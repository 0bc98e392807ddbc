/*
 * Saves the edited profile fields through CommunityAuth.updateProfile using each MutableState's
 * current value, then leaves editing mode with onEditingChange(false).
 */
package com.jalvario.sjbapp.community

import androidx.compose.runtime.MutableState
import com.jalvario.sjbapp.settings.AppSettings

suspend fun saveProfileEdits(auth: CommunityAuth, settings: AppSettings, onEditingChange: (Boolean) -> Unit, name: MutableState<String>, surname: MutableState<String>, username: MutableState<String>, bio: MutableState<String>, socialFacebook: MutableState<String>, socialInstagram: MutableState<String>, socialTelegram: MutableState<String>, socialYoutube: MutableState<String>) {
    // Each value is read once when this call starts, so changes made to the states afterwards are
    // not sent.
    auth.updateProfile(
        settings,
        name = name.value, surname = surname.value, username = username.value,
        bio = bio.value,
        socialFacebook = socialFacebook.value, socialInstagram = socialInstagram.value,
        socialTelegram = socialTelegram.value, socialYoutube = socialYoutube.value,
    )
    // Runs only if updateProfile returns normally; if it throws, editing mode stays on.
    onEditingChange(false)
}
