/*
 * Shows the notes tab as a back stack of screens over a start list. The start list shows search,
 * the city/place toggle, the map, the community teaser and the regions. The stack is a saveable
 * snapshot list whose top picks what is composed; an empty stack shows the start list. A region
 * pushes its countries, a country its notes, and a note its detail, while back and the system back
 * pop one screen. The list's state holders are handed to loadNotesTab, which runs again whenever
 * the language or the selected type changes, and a pending push slug pushes that note once.
 */
package com.jalvario.sjbapp.notes

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.outlined.Apartment
import androidx.compose.material.icons.outlined.Place
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.listSaver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.toMutableStateList
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.jalvario.sjbapp.data.ApiCommunityHighlightAvatar
import com.jalvario.sjbapp.data.ApiNoteListItem
import com.jalvario.sjbapp.data.ApiNotesCountryIndexItem
import com.jalvario.sjbapp.data.ApiNotesMapPoint
import com.jalvario.sjbapp.data.ApiNotesRegionIndexItem
import com.jalvario.sjbapp.data.getJson
import com.jalvario.sjbapp.settings.AppSettings
import kotlinx.serialization.Serializable
import com.jalvario.sjbapp.ui.common.PillToggle
import com.jalvario.sjbapp.ui.theme.AppTheme
import com.jalvario.sjbapp.ui.theme.parseHexColor

/** A screen opened above the tab's start list; back returns to the one below it. */
@Serializable
private sealed interface NotesScreen {
    @Serializable
    data class Region(val region: ApiNotesRegionIndexItem) : NotesScreen
    /**
     * Holds the whole country item, so CountryNotesScreen gets its country without a separate
     * lookup by id.
     */
    @Serializable
    data class Country(val country: ApiNotesCountryIndexItem) : NotesScreen
    /**
     * Only the slug is kept; NoteDetailScreen receives just this slug.
     */
    @Serializable
    data class Note(val slug: String) : NotesScreen
}

/**
 * The notes tab: search, the type filter, the overview map, the community teaser and the regions;
 * a region opens its countries, a country its notes, a note its detail. A push's note slug opens
 * that note.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun NotesTabRoot(
    settings: AppSettings,
    onSwitchToCommunity: () -> Unit,
    pendingDeepLinkSlug: String?,
    onDeepLinkHandled: () -> Unit,
) {
    // Starts true so that the first frame, with no regions yet, shows the spinner in regionList
    // rather than an empty list.
    val isLoading = remember { mutableStateOf(true) }
    // An empty string means no error; regionList shows the message only when this is non-empty and
    // there are no regions.
    val errorMessage = remember { mutableStateOf("") }
    val language = settings.language.collectAsState()
    // Saveable, so the city/place choice outlives the tab being left; "city" matches the first
    // PillToggle option. It is also a LaunchedEffect key, so changing it reloads.
    val selectedType = rememberSaveable { mutableStateOf("city") }
    val regions = remember { mutableStateOf(emptyList<ApiNotesRegionIndexItem>()) }
    val mapPoints = remember { mutableStateOf(emptyList<ApiNotesMapPoint>()) }
    val communityEnabled = remember { mutableStateOf(false) }
    val communityCount = remember { mutableIntStateOf(0) }
    val communityAvatars = remember { mutableStateOf(emptyList<ApiCommunityHighlightAvatar>()) }
    // Every note the search filters; searchResults reads it as it stands, and nothing here reloads
    // it for a query.
    val allNotes = remember { mutableStateOf(emptyList<ApiNoteListItem>()) }
    // Saveable, so a typed query and the search results it selects come back with the tab.
    var query by rememberSaveable { mutableStateOf("") }
    // Remembered outside key(stack.size), so the start list's scroll survives a trip into a region
    // and back, even though the LazyColumn itself is rebuilt.
    val listState = rememberLazyListState()
    // Saved with the tab, so the screen the user left is there when they come back to the tab.
    val stack = rememberSaveable(
        saver = listSaver(
            save = { screens -> screens.map { getJson().encodeToString(NotesScreen.serializer(), it) } },
            restore = { saved -> saved.map { getJson().decodeFromString(NotesScreen.serializer(), it) }.toMutableStateList() },
        ),
    ) { mutableStateListOf<NotesScreen>() }

    // Keyed on language and type: either change cancels the running load and starts a new one, so
    // the list follows the latest choice.
    LaunchedEffect(language.value, selectedType.value) {
        loadNotesTab(
            settings,
            isLoading,
            errorMessage,
            language,
            selectedType,
            regions,
            mapPoints,
            communityEnabled,
            communityCount,
            communityAvatars,
            allNotes,
        )
    }
    // Runs when the slug value changes. A non-null slug is pushed on top of whatever screen is
    // open, and then the caller is told it was handled. If the caller next passes null, a later
    // push of the same slug changes the key again and opens once more.
    LaunchedEffect(pendingDeepLinkSlug) {
        if (pendingDeepLinkSlug != null) {
            stack += NotesScreen.Note(pendingDeepLinkSlug)
            onDeepLinkHandled()
        }
    }
    // removeAt on an empty list would throw. It is only reached while the stack is non-empty: the
    // BackHandler is disabled otherwise, and the back buttons live only on pushed screens.
    val back: () -> Unit = { stack.removeAt(stack.lastIndex) }
    val openNote: (String) -> Unit = { stack += NotesScreen.Note(it) }
    // With the stack empty, the handler is off, so system back falls through to whatever handles
    // back outside this tab.
    BackHandler(enabled = stack.isNotEmpty(), onBack = back)

    // Keyed on the depth, so a note opened from a note starts fresh (scroll, review form).
    key(stack.size) {
        // The top of the stack decides the screen. For example, with [Region(Europe),
        // Country(Latvia)] the country's notes show, and one back leaves the countries of Europe.
        when (val screen = stack.lastOrNull()) {
            is NotesScreen.Region -> RegionCountriesScreen(settings, screen.region, back) { stack += NotesScreen.Country(it) }
            is NotesScreen.Country -> CountryNotesScreen(settings, screen.country, selectedType.value, back) { openNote(it.slug) }
            is NotesScreen.Note -> NoteDetailScreen(settings, screen.slug, back, openNote)
            // Start list: shown only while nothing is pushed.
            null -> Scaffold(
                topBar = { TopAppBar(title = { Text(settings.t("Заметки", "Notes", "Piezīmes")) }) },
                containerColor = AppTheme.colors.bgPaper,
            ) { padding ->
                LazyColumn(
                    modifier = Modifier.fillMaxSize().padding(padding),
                    state = listState,
                    contentPadding = PaddingValues(16.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // Stays the first item in both modes, so typing never moves or drops the
                    // field.
                    item {
                        OutlinedTextField(
                            value = query,
                            onValueChange = { query = it },
                            modifier = Modifier.fillMaxWidth(),
                            placeholder = { Text(settings.t("Поиск по заметкам", "Search notes", "Meklēt piezīmēs")) },
                            leadingIcon = { Icon(Icons.Outlined.Search, contentDescription = null) },
                            singleLine = true,
                        )
                    }
                    // A non-blank query swaps the toggle, map, teaser and regions for results. The
                    // query is trimmed first, so "  riga " searches for "riga"; a query of only
                    // spaces keeps the normal list.
                    if (query.isNotBlank()) {
                        searchResults(settings, allNotes.value, query.trim(), openNote)
                    } else {
                        // Choosing an option writes selectedType, which reloads through the
                        // LaunchedEffect above.
                        item {
                            PillToggle(
                                selection = selectedType.value,
                                options = listOf(
                                    "city" to settings.t("Города", "Cities", "Pilsētas"),
                                    "place" to settings.t("Места", "Places", "Vietas"),
                                ),
                                onSelect = { selectedType.value = it },
                            )
                        }
                        // Left out entirely when no points came back, rather than drawing an empty
                        // map.
                        if (mapPoints.value.isNotEmpty()) {
                            // A tapped point opens its note by slug, the same push as a list tap.
                            item { NotesMapView(mapPoints.value) { point -> openNote(point.slug) } }
                        }
                        // The teaser appears only when the loaded data enables it; tapping it
                        // hands over to the community tab through the callback and leaves this
                        // stack untouched.
                        if (communityEnabled.value) {
                            item { CommunityTeaser(settings, communityCount.intValue, communityAvatars.value, onSwitchToCommunity) }
                        }
                        // A tapped region is pushed whole, and its countries are then read from it
                        // on the next screen.
                        regionList(regions.value, isLoading.value, errorMessage.value) { stack += NotesScreen.Region(it) }
                    }
                }
            }
        }
    }
}

/**
 * Picks one of three states in order. First, a spinner while loading with no regions. Second, the
 * error text when there is an error and no regions. Otherwise, the regions themselves. A reload
 * over existing regions therefore keeps the old list on screen, and an error with regions present
 * shows no message. With no regions, no load running and no error, it adds nothing.
 */
private fun LazyListScope.regionList(
    regions: List<ApiNotesRegionIndexItem>,
    isLoading: Boolean,
    errorMessage: String,
    onRegionClick: (ApiNotesRegionIndexItem) -> Unit,
) {
    when {
        isLoading && regions.isEmpty() -> item {
            Box(Modifier.fillMaxWidth().padding(24.dp), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
        }
        errorMessage.isNotEmpty() && regions.isEmpty() -> item { Text(errorMessage, color = AppTheme.colors.inkSecondary) }
        else -> {
            // Built once per call and shared by all rows. Rows are keyed by region id, which must
            // be unique in the list, so a reload keeps each row's state tied to its region.
            val content = RegionItemContent(regions, onRegionClick)
            items(regions.size, key = { regions[it].id }) { index ->
                with(content) { Content(index) }
            }
        }
    }
}

/**
 * Matches the query as a case-insensitive substring of the title or the country name; the region
 * name is not searched. For example, "PRA" finds a note titled "Prague". With no match, it shows
 * "Nothing found" and then adds zero rows.
 */
private fun LazyListScope.searchResults(
    settings: AppSettings,
    allNotes: List<ApiNoteListItem>,
    query: String,
    onNoteClick: (String) -> Unit,
) {
    val found = allNotes.filter { it.title.contains(query, ignoreCase = true) || it.countryDisplay.contains(query, ignoreCase = true) }
    if (found.isEmpty()) {
        item { Text(settings.t("Ничего не найдено", "Nothing found", "Nekas nav atrasts"), color = AppTheme.colors.inkSecondary) }
    }
    val content = NoteSearchItemContent(found) { onNoteClick(it.slug) }
    // Keyed by slug, so a note listed twice in allNotes would give duplicate keys.
    items(found.size, key = { found[it].slug }) { index ->
        with(content) { Content(index) }
    }
}

/**
 * Lists the countries already carried inside the region item; nothing is loaded here.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun RegionCountriesScreen(
    settings: AppSettings,
    region: ApiNotesRegionIndexItem,
    onBack: () -> Unit,
    onCountryClick: (ApiNotesCountryIndexItem) -> Unit,
) {
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(region.regionDisplay) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        // The back arrow calls the same pop as system back.
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = settings.t("Назад", "Back", "Atpakaļ"))
                    }
                },
            )
        },
        containerColor = AppTheme.colors.bgPaper,
    ) { padding ->
        val countries = region.countries
        val content = CountryItemContent(countries, onCountryClick)
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(padding),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Keyed by country id, so ids must be unique within one region.
            items(countries.size, key = { countries[it].id }) { index ->
                with(content) { Content(index) }
            }
        }
    }
}

/** One search hit: the note's kind, title, country and region. */
@Composable
fun NoteSearchResultRow(note: ApiNoteListItem, onClick: () -> Unit) {
    // The background comes before clickable and padding, so the whole rounded card, padding
    // included, takes the tap.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(AppTheme.colors.bgCard, RoundedCornerShape(14.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The kind is shown only by the icon: a building for a city, a pin for anything else.
        Icon(
            if (note.isCity) Icons.Outlined.Apartment else Icons.Outlined.Place,
            contentDescription = null,
            tint = AppTheme.colors.accentRust,
        )
        Column {
            Text(note.title, color = AppTheme.colors.ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            // Country and region are joined by a middle dot, e.g. "Latvia · Europe".
            Text("${note.countryDisplay} · ${note.regionDisplay}", color = AppTheme.colors.inkSecondary, fontSize = 12.sp)
        }
    }
}

/** How many travellers the community holds, with a few of their avatars; leads to that tab. */
@Composable
private fun CommunityTeaser(
    settings: AppSettings,
    count: Int,
    avatars: List<ApiCommunityHighlightAvatar>,
    onClick: () -> Unit,
) {
    // The card's corner radius comes from the theme, unlike the fixed 14 dp on the search rows.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(AppTheme.colors.bgCard, RoundedCornerShape(AppTheme.cardRadius.dp))
            .clickable(onClick = onClick)
            .padding(14.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // At most five avatars are drawn, so eight become the first five. Each avatar is a circle
        // filled with its parsed hex colour and holds its initials.
        avatars.take(5).forEach { avatar ->
            Box(
                Modifier.size(28.dp).background(parseHexColor(avatar.color), CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                Text(avatar.initials, color = Color.White, fontSize = 11.sp, fontWeight = FontWeight.Bold)
            }
        }
        // weight(1f) gives the text all remaining width, which pushes the arrow to the far end
        // whatever the avatar count.
        Text(
            settings.t("Путешественники в сообществе: $count", "Travellers in the community: $count", "Ceļotāji kopienā: $count"),
            color = AppTheme.colors.ink,
            fontSize = 14.sp,
            modifier = Modifier.weight(1f).padding(start = 8.dp),
        )
        Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = null, tint = AppTheme.colors.inkSecondary)
    }
}
