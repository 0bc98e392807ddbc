package com.jalvario.sjbapp.flights

import androidx.navigation.NavHostController
import com.jalvario.sjbapp.settings.AppSettings

/**
 * What the results under the search form take from the screen: its settings, and Back, which
 * leaves the flights route as the system Back does.
 */
class FlightsViewModel(
    private val navController: NavHostController,
    val settings: AppSettings,
) {
    fun back() {
        navController.popBackStack()
    }
}
