/*
 * Draws one row of a lazy region list: it picks a region by index, totals its places across all
 * countries, and passes the name, count and a click callback to NavRow.
 */
package com.jalvario.sjbapp.community

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.jalvario.sjbapp.notes.NavRow

class RegionListItem(
    private val items: List<Pair<String,List<Pair<String,List<String>>>>>,
    private val onRegionClick: (Pair<String,List<Pair<String,List<String>>>>) -> Unit,
) {
    @Composable
    fun LazyItemScope.RegionRow(index: Int) {
        // The index must lie within items, or the lookup throws.
        val item = items[index]
        val (regionName, countries) = item
        // Counts every place across all countries; a region with no countries shows zero.
        val placeCount = countries.sumOf { (_, places) -> places.size }
        // The click lambda is remembered, keyed on the callback and the item, so it is rebuilt
        // only when either changes.
        NavRow(
            label = regionName,
            count = placeCount,
            onClick = remember(onRegionClick, item) { { onRegionClick(item) } },
        )
    }
}
