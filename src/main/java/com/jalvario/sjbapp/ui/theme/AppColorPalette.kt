/*
 * Bundles eight named colors into one read-only value with data-class equality and copy().
 */
package com.jalvario.sjbapp.ui.theme

import androidx.compose.ui.graphics.Color

data class AppColorPalette(
    val bgPaper: Color,
    val bgPaperAlt: Color,
    val bgCard: Color,
    val ink: Color,
    val inkSecondary: Color,
    val accentRust: Color,
    val rule: Color,
    val ruleStrong: Color,
)
