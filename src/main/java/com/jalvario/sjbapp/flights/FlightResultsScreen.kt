package com.jalvario.sjbapp.flights

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.jalvario.sjbapp.data.FlightSearchResponse
import com.jalvario.sjbapp.settings.AppSettings
import com.jalvario.sjbapp.ui.theme.AppTheme

/**
 * Screen for one search response; prices use the given currency, and all labels come from settings
 * in three languages.
 */
@Composable
fun FlightResultsScreen(
    settings: AppSettings,
    response: FlightSearchResponse,
    currency: String,
    currentStopsMode: String,
    onWidenStops: (String) -> Unit,
    onBack: () -> Unit,
) {
    // remember keeps one filter across recompositions, so filter choices survive a redraw but not
    // leaving the composition or a configuration change.
    val outboundFilter = remember { FlightFilterState() }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(settings.t("Результаты", "Results", "Rezultāti")) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        // The auto-mirrored arrow flips in right-to-left layouts, so Back points
                        // the right way.
                        Icon(
                            Icons.AutoMirrored.Filled.ArrowBack,
                            contentDescription = settings.t("Назад", "Back", "Atpakaļ"),
                        )
                    }
                },
            )
        },
        containerColor = AppTheme.colors.bgPaper,
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(24.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // Only the outbound list decides emptiness; an empty result offers widening stops from
            // the current mode instead of a blank section.
            if (response.outbound.isEmpty()) {
                EmptyFlightResultsView(
                    settings = settings,
                    currentStopsMode = currentStopsMode,
                    onWidenStops = onWidenStops,
                )
            } else {
                FlightSectionView(
                    settings = settings,
                    title = settings.t("Билеты", "Flights", "Biļetes"),
                    flights = response.outbound,
                    currency = currency,
                    filter = outboundFilter,
                    mode = FlightSectionMode.Buy,
                )
            }
        }
    }
}
