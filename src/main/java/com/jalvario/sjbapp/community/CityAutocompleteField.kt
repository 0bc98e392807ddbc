package com.jalvario.sjbapp.community

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Divider
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.jalvario.sjbapp.data.ApiPlaceCandidate
import com.jalvario.sjbapp.ui.theme.AppTheme

import kotlinx.coroutines.delay

/**
 * A city field with an inline "did you mean?" dropdown.
 *
 * As the user types ≥2 characters it queries [suggest] (debounced by 300 ms),
 * and renders candidates in a stacked card while the field is focused.
 *
 * Picking a candidate writes "City, <country in the UI language>" into [value]
 * and clears the list (suppressing the next-effect fetch so it doesn't re-open).
 */
@Composable
fun CityAutocompleteField(
    placeholder: String,
    value: String,
    onValueChange: (String) -> Unit,
    style: CityFieldStyle = CityFieldStyle.FILLED,
    lang: String,
    suggest: suspend (String) -> List<ApiPlaceCandidate>,
    modifier: Modifier = Modifier,
) {
    var suggestions by remember { mutableStateOf<List<ApiPlaceCandidate>>(emptyList()) }
    var isFocused by remember { mutableStateOf(false) }
    var suppressNext by remember { mutableStateOf(false) }

    // Restarts on every new value, cancelling any pending fetch from the previous text, so the
    // delay below acts as the debounce.
    LaunchedEffect(value) {
        // Skips exactly one run after a candidate is picked. The flag is cleared only here; a pick
        // that leaves value unchanged does not set it.
        if (suppressNext) { suppressNext = false; return@LaunchedEffect }
        val q = value.trim()
        // Fewer than 2 trimmed characters clears the list at once, with no delay or query. For
        // example, " P " trims to "P" and shows nothing.
        if (q.length < 2) { suggestions = emptyList(); return@LaunchedEffect }
        // Typing "P", "Pa", "Par" within 300 ms each cancels the earlier runs, so only "Par"
        // reaches suggest.
        delay(300)
        val hits = suggest(q)
        if (value.trim() == q) suggestions = hits
    }

    Column(modifier = modifier) {
        // Shared by all three styles so each one tracks focus and hides suggestions on blur the
        // same way.
        val fieldModifier = Modifier
            .fillMaxWidth()
            .onFocusChanged {
                isFocused = it.isFocused
                // Hide the dropdown when focus moves away from the field.
                if (!it.isFocused) suggestions = emptyList()
            }
        when (style) {
            CityFieldStyle.FILLED -> TextField(
                value = value,
                onValueChange = onValueChange,
                modifier = fieldModifier.background(
                    AppTheme.colors.bgPaperAlt, RoundedCornerShape(12.dp),
                ),
                placeholder = { Text(placeholder, color = AppTheme.colors.inkSecondary) },
                colors = TextFieldDefaults.colors(
                    focusedContainerColor = AppTheme.colors.bgPaperAlt,
                    unfocusedContainerColor = AppTheme.colors.bgPaperAlt,
                    focusedIndicatorColor = Color.Transparent,
                    unfocusedIndicatorColor = Color.Transparent,
                ),
                singleLine = true,
            )
            CityFieldStyle.BOXED -> TextField(
                value = value,
                onValueChange = onValueChange,
                modifier = fieldModifier.background(
                    AppTheme.colors.bgPaperAlt, RoundedCornerShape(10.dp),
                ),
                placeholder = { Text(placeholder, color = AppTheme.colors.inkSecondary) },
                colors = TextFieldDefaults.colors(
                    focusedContainerColor = AppTheme.colors.bgPaperAlt,
                    unfocusedContainerColor = AppTheme.colors.bgPaperAlt,
                    focusedIndicatorColor = AppTheme.colors.accentRust,
                    unfocusedIndicatorColor = AppTheme.colors.rule,
                ),
                singleLine = true,
            )
            CityFieldStyle.PLAIN -> TextField(
                value = value,
                onValueChange = onValueChange,
                modifier = fieldModifier,
                placeholder = { Text(placeholder, color = AppTheme.colors.inkSecondary) },
                colors = OutlinedTextFieldDefaults.colors(
                    focusedContainerColor = Color.Transparent,
                    unfocusedContainerColor = Color.Transparent,
                ),
                singleLine = true,
            )
        }

        // The list stays in state while unfocused, but the focus handler empties it on blur, so
        // refocusing shows nothing until the next edit.
        if (isFocused && suggestions.isNotEmpty()) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 4.dp)
                    .background(AppTheme.colors.bgCard, RoundedCornerShape(10.dp))
            ) {
                // The divider goes between rows only, never above the first.
                suggestions.forEachIndexed { index, c ->
                    if (index > 0) Divider(color = AppTheme.colors.rule)
                    // Only "en" uses the plain country. Every other lang prefers countryRu and
                    // falls back to country when it is null.
                    val cc = if (lang == "en") c.country else (c.countryRu ?: c.country)
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable {
                                // For example, city "Paris" and cc "France" write "Paris, France".
                                val picked = "${c.city}, $cc"
                                // Must be set before onValueChange so the effect run caused by the
                                // new value already sees it and does not reopen the list. An
                                // unchanged value runs no effect, so nothing is suppressed then.
                                suppressNext = picked != value
                                onValueChange(picked)
                                suggestions = emptyList()
                            }
                            .padding(horizontal = 12.dp, vertical = 8.dp)
                    ) {
                        Text(
                            c.city,
                            color = AppTheme.colors.ink,
                            fontSize = 14.sp,
                            fontWeight = FontWeight.SemiBold,
                            maxLines = 1,
                        )
                        Text(
                            cc,
                            color = AppTheme.colors.inkSecondary,
                            fontSize = 12.sp,
                            maxLines = 1,
                        )
                    }
                }
            }
        }
    }
}
