/*
 * Draws one row of equally wide rounded pills, one per option, and highlights the option whose
 * value equals selection. Taps only report that option's value through onSelect, so the caller
 * must pass the new value back as selection to move the highlight.
 */
package com.jalvario.sjbapp.ui.common

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.jalvario.sjbapp.ui.theme.AppTheme

/**
 * The match uses ==, so T's equals decides which pill is highlighted. If no option matches, no
 * pill is highlighted, and duplicate values all highlight together.
 */
@Composable
fun <T> PillToggle(
    selection: T,
    options: List<Pair<T, String>>,
    onSelect: (T) -> Unit,
    modifier: Modifier = Modifier,
) {
    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        options.forEachIndexed { index, (value, label) ->
            val selected = value == selection

            // Modifier order matters here. The first padding sits outside the background, which
            // leaves a 6dp gap before every pill but the first, and the gap takes no taps. The
            // last padding sits inside, so it gives the pill its height.
            Text(
                text = label,
                modifier = Modifier
                    .weight(1f)
                    .padding(start = if (index > 0) 6.dp else 0.dp)
                    .background(
                        if (selected) AppTheme.colors.accentRust else AppTheme.colors.bgPaperAlt,
                        RoundedCornerShape(10.dp),
                    )
                    .clickable { onSelect(value) }
                    .padding(vertical = 9.dp),
                color = if (selected) Color.White else AppTheme.colors.ink,
                fontSize = 12.5.sp,
                fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center,
            )
        }
    }
}
