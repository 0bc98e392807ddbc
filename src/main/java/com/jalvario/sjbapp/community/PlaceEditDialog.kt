package com.jalvario.sjbapp.community

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.jalvario.sjbapp.data.ApiPlaceCandidate
import com.jalvario.sjbapp.data.ApiTransportOption
import com.jalvario.sjbapp.settings.AppSettings
import com.jalvario.sjbapp.ui.common.PillToggle
import com.jalvario.sjbapp.ui.theme.AppTheme
import kotlinx.coroutines.launch

/** Changes the city of a base, or the city and transport of a route stop. */
@Composable
internal fun PlaceEditDialog(
    target: PlaceEditTarget,
    transportOptions: List<ApiTransportOption>,
    auth: CommunityAuth,
    settings: AppSettings,
    onDismiss: () -> Unit,
) {
    // Save and candidate picks run in this scope, so they are cancelled if the dialog leaves
    // composition before the call returns.
    val scope = rememberCoroutineScope()
    // The field starts with the place's current city, so Save is enabled at once. The save trims
    // this text before sending it.
    val query = remember { mutableStateOf(target.city) }
    val isSaving = remember { mutableStateOf(false) }
    val errorMessage = remember { mutableStateOf("") }
    // A base target has no transport. The empty string keeps the state non-null for the route call
    // and the toggle.
    val transport = remember { mutableStateOf(target.transport ?: "") }
    val candidates = remember { mutableStateOf(emptyList<ApiPlaceCandidate>()) }
    val showCandidates = remember { mutableStateOf(false) }

    AlertDialog(
        onDismissRequest = onDismiss,
        containerColor = AppTheme.colors.bgCard,
        title = {
            Text(
                if (target.kind == PlaceKind.BASE) settings.t("Изменить базу", "Edit the base", "Labot bāzi")
                else settings.t("Изменить остановку", "Edit the stop", "Labot pieturu"),
                color = AppTheme.colors.ink,
            )
        },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                CityAutocompleteField(
                    placeholder = settings.t("Город", "City", "Pilsēta"),
                    value = query.value,
                    onValueChange = { query.value = it },
                    style = CityFieldStyle.BOXED,
                    lang = settings.language.value.code,
                    suggest = { searchPlaces(auth, settings, it) },
                )
                // Only a route stop has a transport to change. A base sends the city alone.
                if (target.kind == PlaceKind.ROUTE) {
                    PillToggle(transport.value, transportOptions.map { it.value to it.label }, { transport.value = it })
                }
                if (showCandidates.value) {
                    // The list hides before the save starts, so a second tap cannot pick another
                    // candidate while it runs.
                    CandidateList(candidates.value, settings) { chosen ->
                        showCandidates.value = false
                        scope.launch {
                            confirmPlaceCandidate(chosen, target, auth, settings, onDismiss, isSaving, transport, errorMessage)
                        }
                    }
                }
                if (errorMessage.value.isNotEmpty()) {
                    Text(errorMessage.value, color = AppTheme.colors.accentRust, fontSize = 13.sp)
                }
            }
        },
        confirmButton = {
            TextButton(
                enabled = !isSaving.value && query.value.isNotBlank(),
                onClick = {
                    scope.launch {
                        // Save is disabled while isSaving is true or the field is blank, so one
                        // edit is not sent twice.
                        savePlaceEdit(target, auth, settings, onDismiss, query, isSaving, errorMessage, transport, candidates, showCandidates)
                    }
                },
            ) { Text(settings.t("Сохранить", "Save", "Saglabāt"), color = AppTheme.colors.accentRust) }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text(settings.t("Отмена", "Cancel", "Atcelt"), color = AppTheme.colors.inkSecondary)
            }
        },
    )
}

/** Saves the typed city: closes the dialog when saved, offers the candidates when it names several. */
internal suspend fun placeEditDialogSave(
    target: PlaceEditTarget,
    auth: CommunityAuth,
    settings: AppSettings,
    onDismiss: () -> Unit,
    query: MutableState<String>,
    isSaving: MutableState<Boolean>,
    errorMessage: MutableState<String>,
    transport: MutableState<String>,
    candidates: MutableState<List<ApiPlaceCandidate>>,
    showCandidates: MutableState<Boolean>,
) {
    // The old message is cleared so it does not sit beside the new result.
    isSaving.value = true
    errorMessage.value = ""
    val city = query.value.trim()
    // A route with no base or previous stop sends empty strings for those ids.
    val res = if (target.kind == PlaceKind.BASE) auth.editBase(settings, target.id, city)
        else auth.editRoute(settings, target.id, city, target.fromBaseId.orEmpty(), target.fromRouteId.orEmpty(), transport.value)
    isSaving.value = false
    when {
        // A null result is a failed call. The message is the one auth recorded, and an empty one
        // hides the error line.
        res == null -> errorMessage.value = auth.errorMessage.value ?: ""
        res.status == "saved" -> onDismiss()
        else -> {
            candidates.value = res.candidates.orEmpty()
            showCandidates.value = candidates.value.isNotEmpty()
        }
    }
}

/** Saves the chosen candidate as the place's new city. */
internal suspend fun placeEditDialogConfirmCandidate(
    target: PlaceEditTarget,
    auth: CommunityAuth,
    settings: AppSettings,
    onDismiss: () -> Unit,
    isSaving: MutableState<Boolean>,
    transport: MutableState<String>,
    errorMessage: MutableState<String>,
    candidate: ApiPlaceCandidate,
) {
    isSaving.value = true
    val res = if (target.kind == PlaceKind.BASE) auth.confirmEditBase(settings, target.id, candidate)
        else auth.confirmEditRoute(settings, target.id, candidate, target.fromBaseId.orEmpty(), target.fromRouteId.orEmpty(), transport.value)
    isSaving.value = false
    // Any non-null result counts as saved. Its status is not checked here.
    if (res != null) onDismiss() else errorMessage.value = auth.errorMessage.value ?: ""
}
