/*
 * Draws the region row at one index as a NavRow with the region's total count.
 */
package com.jalvario.sjbapp.notes

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.jalvario.sjbapp.data.ApiNotesRegionIndexItem

/**
 * Renders one region row.
 */
internal class RegionItemContent(
  private val items: List<ApiNotesRegionIndexItem>,
  private val onRegionClick: (ApiNotesRegionIndexItem) -> Unit,
) {
  @Composable
  fun LazyItemScope.Content(index: Int) {
    // Index must lie within items; the click passes this captured region.
    val region = items[index]
    NavRow(
      region.regionDisplay,
      region.totalCount,
      { onRegionClick(region) },
    )
  }
}
