/*
 * Holds one bottom navigation tab's route, icon and three per-language labels.
 */
package com.jalvario.sjbapp

import androidx.compose.ui.graphics.vector.ImageVector

data class BottomTab(
    val route: String,
    val labelRu: String,
    val labelEn: String,
    val labelLv: String,
    val icon: ImageVector,
)
