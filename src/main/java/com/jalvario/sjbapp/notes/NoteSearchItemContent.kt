/*
 * Draws the search result at one index via NoteSearchResultRow, which gets the note and a click
 * handler.
 */
package com.jalvario.sjbapp.notes

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.jalvario.sjbapp.data.ApiNoteListItem

/**
 * Renders one search result.
 */
internal class NoteSearchItemContent(
  private val items: List<ApiNoteListItem>,
  private val onNoteClick: (ApiNoteListItem) -> Unit,
) {
  @Composable
  fun LazyItemScope.Content(index: Int) {
    // Index must lie within items; the click passes this captured note.
    val note = items[index]
    NoteSearchResultRow(note) { onNoteClick(note) }
  }
}
