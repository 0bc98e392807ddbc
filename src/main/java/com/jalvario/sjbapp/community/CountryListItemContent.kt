/*
 * Draws the country entry at a given index as a NavRow inside a lazy list. The label is the pair's
 * first value, and the count is how many cards the second value holds.
 */
package com.jalvario.sjbapp.community

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.jalvario.sjbapp.data.MergedPlaceCard
import com.jalvario.sjbapp.notes.NavRow

/**
 * Renders one country row by index.
 */
internal class CountryListItemContent(
    private val items: List<Pair<String, List<MergedPlaceCard>>>,
    private val onCountryClick: (Pair<String, List<MergedPlaceCard>>) -> Unit,
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        val country = items[index]
        // The click hands the whole pair back to onCountryClick, not just the name, so the caller
        // gets the country's cards too.
        NavRow(label = country.first, count = country.second.size, onClick = { onCountryClick(country) })
    }
}
