/*
 * Shows the user's bases with their routes nested under each one, and lets the user add a base or
 * build a route of several stops from one base. All form state lives in remembered MutableStates.
 * The composable passes those state objects to suspend helpers launched on its coroutine scope, so
 * the helpers write their results straight into what is drawn. A typed city is sent to the server
 * first: a single match is used at once, and several matches are listed for the user to pick from.
 * Chain legs collect locally in chainLegs and are saved together from one base, and
 * pendingChainAction records whether resolving a leg should also save the chain.
 */
package com.jalvario.sjbapp.community

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.jalvario.sjbapp.data.ApiChainLeg
import com.jalvario.sjbapp.data.ApiCommunityMe
import com.jalvario.sjbapp.data.ApiCommunityPlace
import com.jalvario.sjbapp.data.ApiPlaceCandidate
import com.jalvario.sjbapp.settings.AppSettings
import com.jalvario.sjbapp.ui.common.PillToggle
import com.jalvario.sjbapp.ui.theme.AppTheme
import kotlinx.coroutines.launch

/**
 * The user's bases, each with its routes in order, a field to add a base, and the route chain
 * form: legs from the chosen base, each with a transport, saved together when finished. The
 * server's messages (a city not found, ...) show under the base field.
 */
@Composable
internal fun PlacesSection(me: ApiCommunityMe, auth: CommunityAuth, settings: AppSettings) {
    // Coroutines launched on this scope are cancelled when the section leaves composition, so a
    // request still running then does not write its result back.
    val scope = rememberCoroutineScope()
    // The language code is passed to both autocomplete fields as lang.
    val lang = settings.language.value.code
    // The base and route queries each have their own candidate list and visibility flag, so
    // neither picker shows the other's matches. These states are remembered without keys, so they
    // survive recomposition with a new me.
    val baseQuery = remember { mutableStateOf("") }
    val baseCandidates = remember { mutableStateOf(emptyList<ApiPlaceCandidate>()) }
    val showBaseCandidates = remember { mutableStateOf(false) }
    val routeQuery = remember { mutableStateOf("") }
    val routeCandidates = remember { mutableStateOf(emptyList<ApiPlaceCandidate>()) }
    val showRouteCandidates = remember { mutableStateOf(false) }
    // Starts at the first transport option's value, or an empty string when there are no options.
    // It is remembered once, so a later change in the options does not reset it.
    val selectedTransport = remember { mutableStateOf(me.transportOptions.firstOrNull()?.value ?: "") }
    // Records which button started the current resolution. APPEND_LEG only adds the leg, while
    // FINISH_AND_SAVE also saves the chain once the leg is in. It stays set while candidates are
    // shown, so a pick made later belongs to the same step.
    val pendingChainAction = remember { mutableStateOf(ChainAction.APPEND_LEG) }
    // Legs picked so far, held only on the device until the chain is saved. The list is cleared
    // only by a successful save or by removing legs one by one.
    val chainLegs = remember { mutableStateOf(emptyList<ApiChainLeg>()) }
    // Errors of the chain form only, kept apart from auth.errorMessage, which is shown under the
    // base field.
    val chainErrorMessage = remember { mutableStateOf<String?>(null) }
    // This id may point at a base that has since been deleted. effectiveFromBaseId falls back for
    // that case.
    var selectedBaseId by remember { mutableStateOf<String?>(null) }
    // The edit dialog is shown while this is non-null, and the dialog's onDismiss sets it back to
    // null.
    var editTarget by remember { mutableStateOf<PlaceEditTarget?>(null) }
    val errorMessage by auth.errorMessage.collectAsState()
    // The chosen base while it exists, else the first one.
    val effectiveFromBaseId = me.bases.firstOrNull { it.id == selectedBaseId }?.id ?: me.bases.firstOrNull()?.id
    // Maps a transport value to the label of its matching option. An unknown value shows as itself
    // and null shows as an empty string; for example, "bus" with no matching option shows as
    // "bus".
    val transportLabel = { value: String? -> me.transportOptions.firstOrNull { it.value == value }?.label ?: value.orEmpty() }

    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        SectionTitle(settings.t("Мои базы и маршруты", "My bases and routes", "Manas bāzes un maršruti"))
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(AppTheme.colors.bgCard, RoundedCornerShape(AppTheme.cardRadius.dp))
                .padding(12.dp),
        ) {
            // The placeholder is drawn inside the same card where the bases would be listed.
            if (me.bases.isEmpty()) {
                Text(
                    settings.t("Пока нет ни одной базы", "No bases yet", "Vēl nav nevienas bāzes"),
                    color = AppTheme.colors.inkSecondary,
                    fontSize = 14.sp,
                )
            }
            me.bases.forEach { base ->
                PlaceRow(base, "", 15.sp, FontWeight.SemiBold, settings, editIcon18, closeIcon18,
                    onEdit = { editTarget = PlaceEditTarget(base.id, PlaceKind.BASE, base.city, null, null, null) },
                    onDelete = { scope.launch { deletePlace(auth, settings, base.id) } })
                // Routes are nested under the base they start from. A route whose fromBaseId
                // matches no base in me.bases is not listed anywhere in this card.
                me.routes.filter { it.fromBaseId == base.id }.forEach { route ->
                    PlaceRow(route, "→ ", 14.sp, FontWeight.Normal, settings, editIcon15, closeIcon15,
                        note = transportLabel(route.transport),
                        onEdit = { editTarget = PlaceEditTarget(route.id, PlaceKind.ROUTE, route.city, route.transport, route.fromBaseId, route.fromRouteId) },
                        onDelete = { scope.launch { deleteRoute(auth, settings, route.id) } })
                }
            }
        }

        SectionTitle(settings.t("Добавить базу", "Add a base", "Pievienot bāzi"))
        Row(verticalAlignment = Alignment.CenterVertically) {
            CityAutocompleteField(
                placeholder = settings.t("Город, где вы живёте", "City you live in", "Pilsēta, kurā dzīvojat"),
                value = baseQuery.value,
                onValueChange = { baseQuery.value = it },
                lang = lang,
                suggest = { searchPlaces(auth, settings, it) },
                modifier = Modifier.weight(1f),
            )
            // The button stays disabled while the query is blank, so only text with content is
            // trimmed and sent.
            IconButton(
                onClick = { scope.launch { submitBase(auth, settings, baseQuery, baseCandidates, showBaseCandidates) } },
                enabled = baseQuery.value.isNotBlank(),
                modifier = Modifier.semantics { contentDescription = settings.t("Добавить базу", "Add a base", "Pievienot bāzi") },
                content = addCircleIcon,
            )
        }
        // auth.errorMessage is shared with the whole profile screen. Once the profile is loaded,
        // it is shown here, under the base field.
        errorMessage?.let { Text(it, color = AppTheme.colors.accentRust, fontSize = 14.sp) }
        // The flag is cleared before the launch, so the list disappears at once while the pick is
        // still being sent.
        if (showBaseCandidates.value) {
            CandidateList(baseCandidates.value, settings) { chosen ->
                showBaseCandidates.value = false
                scope.launch {
                    chooseCandidate(PlaceKind.BASE, chosen, auth, settings, baseQuery, selectedTransport, pendingChainAction, chainLegs, effectiveFromBaseId)
                }
            }
        }

        // The route form needs a starting base, so it stays hidden until at least one base exists.
        if (effectiveFromBaseId != null) {
            SectionTitle(settings.t("Новый маршрут", "New route", "Jauns maršruts"))
            // With a single base there is nothing to choose, so the toggle appears only for two or
            // more bases.
            if (me.bases.size > 1) {
                PillToggle(effectiveFromBaseId, me.bases.map { it.id to it.city }, { selectedBaseId = it })
            }
            // first cannot throw here, because effectiveFromBaseId was taken from me.bases in this
            // same composition.
            val from = me.bases.first { it.id == effectiveFromBaseId }.city
            Text(
                settings.t("Из: ", "From: ", "No: ") + from,
                color = AppTheme.colors.ink,
                fontSize = 14.sp,
            )
            // Pending legs, in the order they were added, each shown with its city and transport
            // label.
            chainLegs.value.forEach { leg ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        "→ ${leg.city} · ${transportLabel(leg.transport)}",
                        modifier = Modifier.weight(1f),
                        color = AppTheme.colors.ink,
                        fontSize = 14.sp,
                    )
                    // List minus drops the first leg equal to this one, leaving the order of the
                    // rest unchanged.
                    IconButton(
                        onClick = { chainLegs.value = chainLegs.value - leg },
                        modifier = Modifier.semantics { contentDescription = settings.t("Убрать", "Remove", "Noņemt") + " " + leg.city },
                        content = closeIcon16,
                    )
                }
            }
            // The selected transport is copied into a leg when that leg is resolved, so the legs
            // of one chain can use different transports.
            PillToggle(selectedTransport.value, me.transportOptions.map { it.value to it.label }, { selectedTransport.value = it })
            CityAutocompleteField(
                placeholder = settings.t("Следующий город", "Next city", "Nākamā pilsēta"),
                value = routeQuery.value,
                onValueChange = { routeQuery.value = it },
                lang = lang,
                suggest = { searchPlaces(auth, settings, it) },
            )
            // These candidates come from a typed stop that matched more than one city, after
            // either Add a stop or Save the route.
            if (showRouteCandidates.value) {
                CandidateList(routeCandidates.value, settings) { chosen ->
                    showRouteCandidates.value = false
                    scope.launch {
                        chooseCandidate(PlaceKind.ROUTE, chosen, auth, settings, routeQuery, selectedTransport, pendingChainAction, chainLegs, effectiveFromBaseId)
                    }
                }
            }
            // Shows errors of the chain form only, such as trying to save with no stops.
            chainErrorMessage.value?.let { Text(it, color = AppTheme.colors.accentRust, fontSize = 13.sp) }
            Row {
                // Add a stop needs a typed city, since an empty field gives nothing to resolve.
                TextButton(enabled = routeQuery.value.isNotBlank(), onClick = {
                    scope.launch {
                        continueChainFromPlaces(routeQuery, pendingChainAction, auth, settings, chainErrorMessage, selectedTransport, chainLegs, effectiveFromBaseId, routeCandidates, showRouteCandidates)
                    }
                }) { Text(settings.t("Добавить остановку", "Add a stop", "Pievienot pieturu"), color = AppTheme.colors.accentRust) }
                // Unlike Add a stop, this button is always enabled, so legs that were already
                // added can be saved while the field is empty. The empty cases are handled inside
                // the launched helper.
                TextButton(onClick = {
                    scope.launch {
                        finishChainFromPlaces(routeQuery, chainLegs, auth, settings, effectiveFromBaseId, pendingChainAction, chainErrorMessage, selectedTransport, routeCandidates, showRouteCandidates)
                    }
                }) { Text(settings.t("Сохранить маршрут", "Save the route", "Saglabāt maršrutu"), color = AppTheme.colors.accentRust) }
            }
        }
    }

    // The dialog stays open as long as editTarget is set and closes only through its onDismiss.
    editTarget?.let { target ->
        PlaceEditDialog(target, me.transportOptions, auth, settings, onDismiss = { editTarget = null })
    }
}

/**
 * Upper-cases the title and draws it in the secondary colour. Both the places section and the
 * account section use it.
 */
@Composable
internal fun SectionTitle(title: String) {
    Text(
        text = title.uppercase(),
        color = AppTheme.colors.inkSecondary,
        fontSize = 12.sp,
        fontWeight = FontWeight.SemiBold,
    )
}

/**
 * One row for a base or a route. The prefix and note let the same row show a base plainly and a
 * route with an arrow and its transport. The edit and delete buttons name the city in their
 * content descriptions, so screen readers can tell the rows apart.
 */
@Composable
private fun PlaceRow(
    place: ApiCommunityPlace,
    prefix: String,
    fontSize: TextUnit,
    weight: FontWeight,
    settings: AppSettings,
    editIcon: @Composable () -> Unit,
    closeIcon: @Composable () -> Unit,
    note: String = "",
    onEdit: () -> Unit,
    onDelete: () -> Unit,
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // For example, prefix "→ ", city Riga, country Latvia and note "Bus" give "→ Riga, Latvia
        // · Bus". An empty note adds nothing.
        Text(
            prefix + "${place.city}, ${place.country}" + if (note.isEmpty()) "" else " · $note",
            modifier = Modifier.weight(1f),
            color = AppTheme.colors.ink,
            fontSize = fontSize,
            fontWeight = weight,
        )
        IconButton(
            onClick = onEdit,
            modifier = Modifier.semantics { contentDescription = settings.t("Изменить", "Edit", "Labot") + " " + place.city },
            content = editIcon,
        )
        IconButton(
            onClick = onDelete,
            modifier = Modifier.semantics { contentDescription = settings.t("Удалить", "Delete", "Dzēst") + " " + place.city },
            content = closeIcon,
        )
    }
}

/** The cities a query could mean, to pick one. */
@Composable
internal fun CandidateList(candidates: List<ApiPlaceCandidate>, settings: AppSettings, onPick: (ApiPlaceCandidate) -> Unit) {
    // A pick is only reported through onPick. Hiding the list afterwards is up to the caller,
    // which clears its own visibility flag.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(AppTheme.colors.bgPaperAlt, RoundedCornerShape(10.dp))
            .padding(vertical = 4.dp),
    ) {
        Text(
            settings.t("Какой из городов?", "Which city?", "Kura pilsēta?"),
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 4.dp),
            color = AppTheme.colors.inkSecondary,
            fontSize = 12.sp,
        )
        // The whole width of each row is clickable and shows the city and country. An empty list
        // shows only the header.
        candidates.forEach { c ->
            Text(
                "${c.city}, ${c.country}",
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { onPick(c) }
                    .padding(horizontal = 12.dp, vertical = 8.dp),
                color = AppTheme.colors.ink,
                fontSize = 14.sp,
            )
        }
    }
}

/** Adds the typed city as a base: saved at once when it names one city, else its candidates are offered. */
internal suspend fun placesSectionSubmitBase(
    auth: CommunityAuth,
    settings: AppSettings,
    query: MutableState<String>,
    candidates: MutableState<List<ApiPlaceCandidate>>,
    showCandidates: MutableState<Boolean>,
) {
    // A null result from addBase stops here and leaves the query, the candidates and the flag
    // unchanged.
    val res = auth.addBase(settings, query.value.trim()) ?: return
    // Only a saved base clears the field. Any other status keeps the typed text so the user can
    // correct it or pick a candidate.
    if (res.status == "saved") query.value = ""
    // A missing candidate list counts as empty, which also hides any list left over from an
    // earlier query.
    candidates.value = res.candidates.orEmpty()
    showCandidates.value = candidates.value.isNotEmpty()
}

/** The steps of the places section that the candidate and chain handlers call. */
internal object PlacesSection {
    /**
     * The base field is cleared only when confirmBase returns a result. Otherwise the typed text
     * is kept.
     */
    suspend fun confirmBaseCandidate(auth: CommunityAuth, settings: AppSettings, query: MutableState<String>, chosen: ApiPlaceCandidate) {
        if (auth.confirmBase(settings, chosen) != null) query.value = ""
    }

    /** Appends the resolved city as a leg; when finishing, saves the chain from the base. */
    suspend fun applyResolvedLeg(
        selectedTransport: MutableState<String>,
        pendingChainAction: MutableState<ChainAction>,
        chainLegs: MutableState<List<ApiChainLeg>>,
        query: MutableState<String>,
        auth: CommunityAuth,
        settings: AppSettings,
        effectiveFromBaseId: String?,
        chosen: ApiPlaceCandidate,
    ) {
        // The leg takes the transport selected at the moment of resolution, not the one selected
        // when the city was typed.
        chainLegs.value = chainLegs.value +
            ApiChainLeg(chosen.city, chosen.cityEn, chosen.country, chosen.countryRu, chosen.lat, chosen.lon, selectedTransport.value)
        query.value = ""
        // Checked after the leg is appended, so the saved chain includes this last leg.
        if (pendingChainAction.value == ChainAction.FINISH_AND_SAVE) saveChain(auth, settings, effectiveFromBaseId, chainLegs)
    }

    suspend fun continueChain(
        query: MutableState<String>,
        pendingChainAction: MutableState<ChainAction>,
        auth: CommunityAuth,
        settings: AppSettings,
        chainErrorMessage: MutableState<String?>,
        selectedTransport: MutableState<String>,
        chainLegs: MutableState<List<ApiChainLeg>>,
        effectiveFromBaseId: String?,
        candidates: MutableState<List<ApiPlaceCandidate>>,
        showCandidates: MutableState<Boolean>,
    ) {
        // Resetting to APPEND_LEG makes a candidate picked later only add its leg, even if an
        // earlier Save left FINISH_AND_SAVE set.
        pendingChainAction.value = ChainAction.APPEND_LEG
        // Clears the error from any earlier attempt before this one.
        chainErrorMessage.value = null
        resolveLeg(query, pendingChainAction, auth, settings, selectedTransport, chainLegs, effectiveFromBaseId, candidates, showCandidates)
    }

    /** Saves the chain; a city still typed in is resolved and added as its last leg first. */
    suspend fun finishChain(
        query: MutableState<String>,
        chainLegs: MutableState<List<ApiChainLeg>>,
        auth: CommunityAuth,
        settings: AppSettings,
        effectiveFromBaseId: String?,
        pendingChainAction: MutableState<ChainAction>,
        chainErrorMessage: MutableState<String?>,
        selectedTransport: MutableState<String>,
        candidates: MutableState<List<ApiPlaceCandidate>>,
        showCandidates: MutableState<Boolean>,
    ) {
        // Set before resolving, so a single match saves the chain right after its leg is added.
        // While candidates are shown, the flag stays set.
        pendingChainAction.value = ChainAction.FINISH_AND_SAVE
        chainErrorMessage.value = null
        // Three cases. With "Riga" typed and two legs, Riga is resolved and a single match saves
        // three legs. With an empty field and no legs, only the error is shown. With an empty
        // field and some legs, those legs are saved as they are.
        when {
            query.value.isNotBlank() ->
                resolveLeg(query, pendingChainAction, auth, settings, selectedTransport, chainLegs, effectiveFromBaseId, candidates, showCandidates)
            chainLegs.value.isEmpty() ->
                chainErrorMessage.value = settings.t("Добавьте хотя бы одну остановку", "Add at least one stop", "Pievienojiet vismaz vienu pieturu")
            else -> saveChain(auth, settings, effectiveFromBaseId, chainLegs)
        }
    }

    /**
     * Sends the trimmed query to the server. A null result leaves everything as it was, including
     * the typed city.
     */
    private suspend fun resolveLeg(
        query: MutableState<String>,
        pendingChainAction: MutableState<ChainAction>,
        auth: CommunityAuth,
        settings: AppSettings,
        selectedTransport: MutableState<String>,
        chainLegs: MutableState<List<ApiChainLeg>>,
        effectiveFromBaseId: String?,
        candidates: MutableState<List<ApiPlaceCandidate>>,
        showCandidates: MutableState<Boolean>,
    ) {
        val res = auth.resolveRoute(settings, query.value.trim()) ?: return
        // A single candidate is used at once. Otherwise the alternatives are shown, and
        // pendingChainAction keeps the step for the later pick.
        val candidate = res.candidate
        if (candidate != null) {
            applyResolvedLeg(selectedTransport, pendingChainAction, chainLegs, query, auth, settings, effectiveFromBaseId, candidate)
        } else {
            candidates.value = res.candidates.orEmpty()
            showCandidates.value = candidates.value.isNotEmpty()
        }
    }

    /**
     * Does nothing without a base. The legs are cleared only when addRouteChain returns true, so
     * after a failed save they stay for another try.
     */
    private suspend fun saveChain(auth: CommunityAuth, settings: AppSettings, fromBaseId: String?, chainLegs: MutableState<List<ApiChainLeg>>) {
        if (fromBaseId != null && auth.addRouteChain(settings, fromBaseId, chainLegs.value)) chainLegs.value = emptyList()
    }
}
