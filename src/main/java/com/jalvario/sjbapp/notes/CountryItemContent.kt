package com.jalvario.sjbapp.notes

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.jalvario.sjbapp.data.ApiNotesCountryIndexItem

/**
 * Renders one country row; items must hold only ApiNotesCountryIndexItem values.
 */
internal class CountryItemContent(
  private val items: List<Any?>,
  private val onCountryClick: (ApiNotesCountryIndexItem) -> Unit,
) {
  @Composable
  fun LazyItemScope.Content(index: Int) {
    // The cast throws ClassCastException if any other type sits at this index.
    val country = items[index] as ApiNotesCountryIndexItem
    NavRow(
      country.countryDisplay,
      country.count,
      { onCountryClick(country) },
    )
  }
}
