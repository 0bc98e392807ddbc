package com.jalvario.sjbapp.community

import androidx.compose.runtime.MutableState
import com.jalvario.sjbapp.settings.AppSettings

suspend fun saveProfileEdits(auth: CommunityAuth, settings: AppSettings, onEditingChange: (Boolean) -> Unit, name: MutableState<String>, surname: MutableState<String>, username: MutableState<String>, bio: MutableState<String>, socialFacebook: MutableState<String>, socialInstagram: MutableState<String>, socialTelegram: MutableState<String>, socialYoutube: MutableState<String>) {
    // Snapshots every field before the suspending call, so edits typed while the update is in
    // flight are not mixed into this save.
    val nameVal     = name.value
    val surnameVal  = surname.value
    val usernameVal = username.value
    val bioVal      = bio.value
    val fbVal       = socialFacebook.value
    val igVal       = socialInstagram.value
    val tgVal       = socialTelegram.value
    val ytVal       = socialYoutube.value
    auth.updateProfile(
        settings,
        name = nameVal, surname = surnameVal, username = usernameVal,
        bio = bioVal,
        socialFacebook = fbVal, socialInstagram = igVal,
        socialTelegram = tgVal, socialYoutube = ytVal,
    )
    // Editing closes only after updateProfile returns; if it throws, the editor stays open.
    onEditingChange(false)
}
