/*
 * Builds the app's Compose theme from a saved color choice, bundling a custom palette with a
 * Material color scheme and Onest typography. SJBAppTheme resolves SYSTEM, LIGHT or DARK to a dark
 * flag, then uses it to pick both the AppColorPalette and the matching Material scheme. It
 * publishes the palette through LocalAppColors around MaterialTheme, so screens inside can read
 * either source. parseHexColor turns stored hex text into a Color and falls back to gray on bad
 * input.
 */
package com.jalvario.sjbapp.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight

import com.jalvario.sjbapp.R
import com.jalvario.sjbapp.settings.AppColorScheme

// MARK: - Accent Rust — same across all variants
val AccentRust = Color(0xFFF2703E)

// MARK: - Fonts (loaded from the res/font folder)
val OnestFontFamily = FontFamily(
    Font(R.font.onest_regular, FontWeight.Normal),
    Font(R.font.onest_medium, FontWeight.Medium),
    Font(R.font.onest_semibold, FontWeight.SemiBold),
    Font(R.font.onest_bold, FontWeight.Bold),
    Font(R.font.onest_extrabold, FontWeight.ExtraBold)
)

/**
 * The default Typography gives the stock Material styles that OnestTypography copies, so each
 * style keeps its size and spacing.
 */
private val onestDefaults = Typography()
/**
 * Swaps the font family across Material's typography scale. Only the font family changes. Sizes,
 * weights and line heights stay Material's defaults.
 */
val OnestTypography = Typography(
    displayLarge = onestDefaults.displayLarge.copy(fontFamily = OnestFontFamily),
    displayMedium = onestDefaults.displayMedium.copy(fontFamily = OnestFontFamily),
    displaySmall = onestDefaults.displaySmall.copy(fontFamily = OnestFontFamily),
    headlineLarge = onestDefaults.headlineLarge.copy(fontFamily = OnestFontFamily),
    headlineMedium = onestDefaults.headlineMedium.copy(fontFamily = OnestFontFamily),
    headlineSmall = onestDefaults.headlineSmall.copy(fontFamily = OnestFontFamily),
    titleLarge = onestDefaults.titleLarge.copy(fontFamily = OnestFontFamily),
    titleMedium = onestDefaults.titleMedium.copy(fontFamily = OnestFontFamily),
    titleSmall = onestDefaults.titleSmall.copy(fontFamily = OnestFontFamily),
    bodyLarge = onestDefaults.bodyLarge.copy(fontFamily = OnestFontFamily),
    bodyMedium = onestDefaults.bodyMedium.copy(fontFamily = OnestFontFamily),
    bodySmall = onestDefaults.bodySmall.copy(fontFamily = OnestFontFamily),
    labelLarge = onestDefaults.labelLarge.copy(fontFamily = OnestFontFamily),
    labelMedium = onestDefaults.labelMedium.copy(fontFamily = OnestFontFamily),
    labelSmall = onestDefaults.labelSmall.copy(fontFamily = OnestFontFamily)
)

/**
 * Reads only the lowest 24 bits as RGB and always returns an opaque color; any alpha in the input
 * is ignored.
 */
fun parseHexColor(hex: String): Color {
    // A leading "#" is optional, so "#FF8800" and "FF8800" parse the same way.
    val cleanHex = hex.removePrefix("#")
    return try {
        // Non-hex text makes toLong throw, which lands in the catch below instead of crashing the
        // caller.
        val colorLong = cleanHex.toLong(16)
        // For "FF8800" the channels are 0xFF/255 = 1.0, 0x88/255 ≈ 0.53 and 0x00/255 = 0.0. Bits
        // above the low 24, such as an alpha byte in an eight-digit value, are masked away.
        val r = (colorLong shr 16 and 0xFF) / 255f
        val g = (colorLong shr 8 and 0xFF) / 255f
        val b = (colorLong and 0xFF) / 255f
        Color(red = r, green = g, blue = b)
    } catch (e: Exception) {
        // Opaque gray is the fallback for any unparseable string, so a bad saved value still
        // yields a usable color.
        Color(0xFF888888)
    }
}

/**
 * The active color palette. Screens read colors through `LocalAppColors.current.xxx`,
 * so switching the theme or customizing colors recolors the whole app.
 */
val LocalAppColors = staticCompositionLocalOf {
    // This light palette is used only when no SJBAppTheme provider is above the caller.
    AppColorPalette(
        bgPaper = AppColorsLight.bgPaper,
        bgPaperAlt = AppColorsLight.bgPaperAlt,
        bgCard = AppColorsLight.bgCard,
        ink = AppColorsLight.ink,
        inkSecondary = AppColorsLight.inkSecondary,
        accentRust = AccentRust,
        rule = AppColorsLight.rule,
        ruleStrong = AppColorsLight.ruleStrong
    )
}

/**
 * Wrap screen content in this so LocalAppColors and MaterialTheme agree on light or dark.
 */
@Composable
fun SJBAppTheme(
    colorScheme: AppColorScheme = AppColorScheme.SYSTEM,
    content: @Composable () -> Unit
) {
    // SYSTEM follows the device setting and updates when it changes; LIGHT and DARK ignore it.
    val darkTheme = when (colorScheme) {
        AppColorScheme.SYSTEM -> isSystemInDarkTheme()
        AppColorScheme.LIGHT -> false
        AppColorScheme.DARK -> true
    }
    // Only the neutral colors change between modes; accentRust stays the same in both.
    val palette = if (darkTheme) {
        AppColorPalette(
            bgPaper = AppColorsDark.bgPaper,
            bgPaperAlt = AppColorsDark.bgPaperAlt,
            bgCard = AppColorsDark.bgCard,
            ink = AppColorsDark.ink,
            inkSecondary = AppColorsDark.inkSecondary,
            accentRust = AccentRust,
            rule = AppColorsDark.rule,
            ruleStrong = AppColorsDark.ruleStrong
        )
    } else {
        AppColorPalette(
            bgPaper = AppColorsLight.bgPaper,
            bgPaperAlt = AppColorsLight.bgPaperAlt,
            bgCard = AppColorsLight.bgCard,
            ink = AppColorsLight.ink,
            inkSecondary = AppColorsLight.inkSecondary,
            accentRust = AccentRust,
            rule = AppColorsLight.rule,
            ruleStrong = AppColorsLight.ruleStrong
        )
    }
    // The Material scheme takes its background and surface from the chosen palette, so Material
    // components match the custom colors.
    val materialScheme = if (darkTheme) {
        darkColorScheme(primary = AccentRust, background = palette.bgPaper, surface = palette.bgCard)
    } else {
        lightColorScheme(primary = AccentRust, background = palette.bgPaper, surface = palette.bgCard)
    }
    // Because LocalAppColors is static, a new palette recomposes everything inside this provider,
    // not just the readers.
    CompositionLocalProvider(LocalAppColors provides palette) {
        MaterialTheme(
            colorScheme = materialScheme,
            typography = OnestTypography,
            content = content
        )
    }
}
