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
        val item = items[index]
        val (regionName, departments) = item
        // Counts every contact across all departments; a region with no departments shows zero.
        val totalContacts = departments.sumOf { (_, contacts) -> contacts.size }
        NavRow(
            label = regionName,
            count = totalContacts,
            onClick = remember(onRegionClick, item) { { onRegionClick(item) } },
        )
    }
}
