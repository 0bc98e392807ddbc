/*
 * Wraps decoded note list items, and a missing notes field decodes as an empty list.
 */
package com.jalvario.sjbapp.data

import kotlinx.serialization.Serializable

@Serializable
data class ApiNotesListResponse(
    val notes: List<ApiNoteListItem> = emptyList(),
)
