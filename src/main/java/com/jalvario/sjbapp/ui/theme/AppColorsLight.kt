/*
 * Light counterpart of AppColorsDark: seven Color constants under identical property names,
 * initialized once on first access.
 */
package com.jalvario.sjbapp.ui.theme

import androidx.compose.ui.graphics.Color

object AppColorsLight {
    val bgPaper = Color(0xFFF7F6F3)
    val bgPaperAlt = Color(0xFFF0EEE8)
    val bgCard = Color(0xFFFFFFFF)
    val ink = Color(0xFF1B1B1B)
    val inkSecondary = Color(0xFF6B6B6B)
    val rule = Color(0xFFECEAE4)
    val ruleStrong = Color(0xFFDCD8CF)
}
