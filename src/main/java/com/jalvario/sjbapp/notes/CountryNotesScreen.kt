/*
 * Shows a two-column grid of notes for one country and note type, loaded from the API, with a
 * spinner or an error message shown in their place while the list is still empty.
 * CountryNotesScreen keeps the list, the loading flag and the error in remembered state and
 * refills them each time the language setting emits a new value. Each loaded item is drawn by
 * NoteCard, which passes taps back through onNoteClick so navigation stays with the caller.
 */
package com.jalvario.sjbapp.notes

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.outlined.Apartment
import androidx.compose.material.icons.outlined.Place
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.jalvario.sjbapp.data.ApiClient
import com.jalvario.sjbapp.data.ApiNoteListItem
import com.jalvario.sjbapp.data.ApiNotesCountryIndexItem
import com.jalvario.sjbapp.settings.AppSettings
import com.jalvario.sjbapp.ui.theme.AppTheme
import kotlinx.coroutines.CancellationException

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CountryNotesScreen(
    settings: AppSettings,
    country: ApiNotesCountryIndexItem,
    type: String,
    onBack: () -> Unit,
    onNoteClick: (ApiNoteListItem) -> Unit,
) {
    // Remembered across recompositions, so a reload keeps the previous list on screen until the
    // new response replaces it.
    var notes by remember { mutableStateOf<List<ApiNoteListItem>>(emptyList()) }
    // Starts true so the first frame shows the spinner rather than an empty grid before the effect
    // has run.
    var isLoading by remember { mutableStateOf(true) }
    var errorMessage by remember { mutableStateOf<String?>(null) }
    // Collected as state so a language change both recomposes the screen and restarts the loading
    // effect keyed on it.
    val language by settings.language.collectAsState()

    // Only the language is the key here, so a new country or type passed to this same composition
    // does not start a new load by itself.
    LaunchedEffect(language) {
        isLoading = true
        errorMessage = null
        try {
            // The request sends the language code, the country's country field and the type
            // string, so the returned list matches all three.
            val response = ApiClient.service.getNotes(
                language.code,
                country.country,
                type,
            )
            notes = response.notes
        } catch (e: CancellationException) {
            // A language change cancels this run; the new run owns the state from here on.
            throw e
        } catch (e: Exception) {
            // On any failure other than cancellation the old notes are left as they were and only
            // the message is set; the three strings are Russian, English and Latvian text.
            errorMessage = settings.t(
                "Не удалось загрузить данные. Проверь подключение и попробуй ещё раз.",
                "Couldn't load data. Check your connection and try again.",
                "Neizdevās ielādēt datus. Pārbaudi savienojumu un mēģini vēlreiz.",
            )
        }
        // Reached after success or a handled error, but not after cancellation, since that
        // exception is rethrown above.
        isLoading = false
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(country.countryDisplay) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(
                            Icons.AutoMirrored.Filled.ArrowBack,
                            contentDescription = settings.t("Назад", "Back", "Atpakaļ"),
                        )
                    }
                },
            )
        },
        containerColor = AppTheme.colors.bgPaper,
    ) { paddingValues ->
        Box(modifier = Modifier.fillMaxSize().padding(paddingValues)) {
            // Copied into a local val so the smart cast to non-null holds inside the when branch
            // below.
            val err = errorMessage
            when {
                // The spinner and the error view only appear while notes is empty; during a reload
                // with notes already present the grid stays visible instead.
                isLoading && notes.isEmpty() -> {
                    CircularProgressIndicator(modifier = Modifier.align(Alignment.Center))
                }
                // If an error comes while older notes are still loaded, this branch is skipped and
                // the old grid keeps showing with no message.
                err != null && notes.isEmpty() -> {
                    Column(
                        modifier = Modifier.fillMaxSize().padding(24.dp),
                        verticalArrangement = Arrangement.Center,
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Text(err, color = AppTheme.colors.inkSecondary)
                    }
                }
                else -> {
                    // Also reached when loading finished with no error and an empty list, which
                    // gives an empty grid.
                    LazyVerticalGrid(
                        columns = GridCells.Fixed(2),
                        contentPadding = PaddingValues(16.dp),
                        verticalArrangement = Arrangement.spacedBy(14.dp),
                        horizontalArrangement = Arrangement.spacedBy(14.dp),
                    ) {
                        items(notes) { note ->
                            NoteCard(note = note, onClick = { onNoteClick(note) })
                        }
                    }
                }
            }
        }
    }
}

/**
 * Draws one note as a tappable card: an image area on top, then a title and a subtitle line, with
 * both texts cut to one line.
 */
@Composable
fun NoteCard(note: ApiNoteListItem, onClick: () -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .background(
                AppTheme.colors.bgCard,
                RoundedCornerShape(AppTheme.cardRadius.dp),
            )
    ) {
        // The 4:3 ratio fixes the image height from the card width, for example 120dp tall on a
        // card 160dp wide; only the top corners are rounded so they match the card's shape.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(4f / 3f)
                .clip(RoundedCornerShape(topStart = AppTheme.cardRadius.dp, topEnd = AppTheme.cardRadius.dp))
                .background(AppTheme.colors.accentRust.copy(alpha = 0.15f)),
            contentAlignment = Alignment.Center,
        ) {
            val photoUrl = note.photoUrl
            // Both null and empty URLs fall back to the icon, so AsyncImage is never given an
            // empty model.
            if (!photoUrl.isNullOrEmpty()) {
                AsyncImage(
                    model = photoUrl,
                    contentDescription = null,
                    contentScale = ContentScale.Crop,
                    modifier = Modifier.fillMaxSize(),
                )
            } else {
                // City notes get a building icon, all other notes a place pin.
                Icon(
                    imageVector = if (note.isCity) Icons.Outlined.Apartment else Icons.Outlined.Place,
                    contentDescription = null,
                    tint = AppTheme.colors.accentRust,
                )
            }
        }
        Column(
            modifier = Modifier.padding(horizontal = 16.dp).padding(top = 10.dp, bottom = 16.dp),
        ) {
            Text(
                text = note.title,
                color = AppTheme.colors.ink,
                fontSize = 15.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
            )
            // An empty or null tripDate gives just the country, for example "Latvia"; a tripDate
            // of "spring" gives "Latvia · spring".
            val subtitle = note.tripDate?.takeIf { it.isNotEmpty() }?.let { "${note.countryDisplay} · $it" }
                ?: note.countryDisplay
            Text(
                text = subtitle,
                color = AppTheme.colors.inkSecondary,
                fontSize = 11.5.sp,
                maxLines = 1,
            )
        }
    }
}
