package com.jalvario.sjbapp.notes

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.jalvario.sjbapp.data.ApiNoteListItem

/**
 * Renders one search result; items must hold only ApiNoteListItem values.
 */
internal class NoteSearchItemContent(
  private val items: List<Any?>,
  private val onNoteClick: (ApiNoteListItem) -> Unit,
) {
  @Composable
  fun LazyItemScope.Content(index: Int) {
    // The cast throws ClassCastException for any other type at this index.
    val note = items[index] as ApiNoteListItem
    NoteSearchResultRow(note) { onNoteClick(note) }
  }
}
