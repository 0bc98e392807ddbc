/*
 * Draws the grid cell for the card at a given index as a PlaceCard. A click passes the card's note
 * slug and its city, which may be null, to onNoteClick.
 */
package com.jalvario.sjbapp.community

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import com.jalvario.sjbapp.data.MergedPlaceCard

internal class PlaceCardItemContent(
    private val items: List<MergedPlaceCard>,
    private val onNoteClick: (String, String?) -> Unit,
) {
    @Composable
    operator fun LazyGridItemScope.invoke(index: Int) {
        val card = items[index]
        // Only cards linked to a note get a click handler.
        PlaceCard(
            card = card,
            onClick = card.noteSlug?.let { slug -> { onNoteClick(slug, card.city) } },
        )
    }
}
