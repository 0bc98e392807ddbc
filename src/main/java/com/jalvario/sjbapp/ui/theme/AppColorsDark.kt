/*
 * Singleton of dark color constants, initialized once on first access; its property names mirror
 * AppColorPalette fields.
 */
package com.jalvario.sjbapp.ui.theme

import androidx.compose.ui.graphics.Color

object AppColorsDark {
    val bgPaper = Color(0xFF171717)
    val bgPaperAlt = Color(0xFF1F1F1F)
    val bgCard = Color(0xFF232323)
    val ink = Color(0xFFF2F0EA)
    val inkSecondary = Color(0xFFA8A29B)
    val rule = Color(0xFF333333)
    val ruleStrong = Color(0xFF444444)
}
