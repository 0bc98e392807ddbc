package com.jalvario.sjbapp.notes

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.jalvario.sjbapp.data.ApiNotesRegionIndexItem

/**
 * Renders one region row; items must hold only ApiNotesRegionIndexItem values.
 */
internal class RegionItemContent(
  private val items: List<Any?>,
  private val onRegionClick: (ApiNotesRegionIndexItem) -> Unit,
) {
  @Composable
  fun LazyItemScope.Content(index: Int) {
    // The cast throws ClassCastException for any other type at this index.
    val region = items[index] as ApiNotesRegionIndexItem
    NavRow(
      region.regionDisplay,
      region.totalCount,
      { onRegionClick(region) },
    )
  }
}
