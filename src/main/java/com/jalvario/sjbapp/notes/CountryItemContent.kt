/*
 * Draws the country row at one index as a NavRow with its display name and count.
 */
package com.jalvario.sjbapp.notes

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.jalvario.sjbapp.data.ApiNotesCountryIndexItem

/**
 * Renders one country row.
 */
internal class CountryItemContent(
  private val items: List<ApiNotesCountryIndexItem>,
  private val onCountryClick: (ApiNotesCountryIndexItem) -> Unit,
) {
  @Composable
  fun LazyItemScope.Content(index: Int) {
    // Index must lie within items; the click passes this captured country.
    val country = items[index]
    NavRow(
      country.countryDisplay,
      country.count,
      { onCountryClick(country) },
    )
  }
}
