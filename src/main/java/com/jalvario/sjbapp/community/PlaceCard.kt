package com.jalvario.sjbapp.community

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.MenuBook
import androidx.compose.material.icons.outlined.Place
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.jalvario.sjbapp.data.MergedPlaceCard
import com.jalvario.sjbapp.ui.theme.AppTheme

/**
 * One visited place: the note's photo (or an icon), city, country and the transports that led
 * there. A null [onClick] (a place without a note) leaves the card unclickable.
 */
@Composable
fun PlaceCard(card: MergedPlaceCard, onClick: (() -> Unit)?) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .background(AppTheme.colors.bgCard, RoundedCornerShape(AppTheme.cardRadius.dp)),
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(4f / 3f)
                .clip(RoundedCornerShape(topStart = AppTheme.cardRadius.dp, topEnd = AppTheme.cardRadius.dp))
                .background(AppTheme.colors.accentRust.copy(alpha = 0.15f)),
            contentAlignment = Alignment.Center,
        ) {
            if (!card.notePhoto.isNullOrEmpty()) {
                AsyncImage(
                    model = card.notePhoto,
                    contentDescription = null,
                    contentScale = ContentScale.Crop,
                    modifier = Modifier.fillMaxSize(),
                )
            } else {
                Icon(
                    imageVector = if (card.noteSlug != null) Icons.AutoMirrored.Outlined.MenuBook else Icons.Outlined.Place,
                    contentDescription = null,
                    tint = AppTheme.colors.accentRust,
                )
            }
        }
        Column(modifier = Modifier.padding(horizontal = 12.dp).padding(top = 8.dp, bottom = 12.dp)) {
            Text(card.city, color = AppTheme.colors.ink, fontSize = 15.sp, fontWeight = FontWeight.Bold, maxLines = 1)
            Text(card.country, color = AppTheme.colors.inkSecondary, fontSize = 11.5.sp, maxLines = 1)
            if (card.transportModes.isNotEmpty()) {
                Text(card.transportModes.joinToString(" · "), color = AppTheme.colors.inkSecondary, fontSize = 11.5.sp, maxLines = 1)
            }
        }
    }
}
