package com.jalvario.sjbapp.community

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.jalvario.sjbapp.data.MergedPlaceCard
import com.jalvario.sjbapp.notes.NavRow

/**
 * Renders one country row from an untyped item list by index.
 */
internal class CountryListItemContent(
    private val items: List<Any?>,
    private val onCountryClick: (Pair<String, List<MergedPlaceCard>>) -> Unit,
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        // Unchecked cast; items must hold country pairs or this throws at runtime.
        val country = items[index] as Pair<String, List<MergedPlaceCard>>
        NavRow(label = country.first, count = country.second.size, onClick = { onCountryClick(country) })
    }
}
