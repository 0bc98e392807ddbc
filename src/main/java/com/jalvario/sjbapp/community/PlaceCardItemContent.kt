package com.jalvario.sjbapp.community

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import com.jalvario.sjbapp.data.MergedPlaceCard

/**
 * Renders one place card; cards without a note slug stay unclickable.
 */
internal class PlaceCardItemContent(
    private val items: List<Any?>,
    private val onNoteClick: (String, String?) -> Unit,
) {
    @Composable
    operator fun LazyGridItemScope.invoke(index: Int) {
        // Unchecked cast; a non-card item here throws ClassCastException at runtime.
        val card = items[index] as MergedPlaceCard
        // Only cards linked to a note get a click handler.
        PlaceCard(
            card = card,
            onClick = card.noteSlug?.let { slug -> { onNoteClick(slug, card.city) } },
        )
    }
}
