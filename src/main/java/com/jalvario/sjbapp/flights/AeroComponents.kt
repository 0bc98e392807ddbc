package com.jalvario.sjbapp.flights

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import com.jalvario.sjbapp.R
import com.jalvario.sjbapp.settings.AppSettings
import com.jalvario.sjbapp.settings.LocalAppSettings
import com.jalvario.sjbapp.ui.common.PillToggle
import com.jalvario.sjbapp.ui.theme.AppTheme

// The search form's parts: page, title bar, card, fields, toggles, button and banners.

/** The page: a soft accent glow at the top fading into the paper colour. */
@Composable
internal fun AeroSurfaceGlowContent(content: @Composable ColumnScope.() -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(listOf(AppTheme.colors.accentRust.copy(alpha = 0.12f), AppTheme.colors.bgPaper, AppTheme.colors.bgPaper))),
        content = content,
    )
}

@Composable
internal fun AeroTopBar(title: String, subtitle: String) {
    Column(Modifier.fillMaxWidth().statusBarsPadding().padding(start = 16.dp, top = 16.dp, end = 16.dp)) {
        Text(title, color = AppTheme.colors.ink, fontSize = 24.sp, fontWeight = FontWeight.Black)
        Text(subtitle, color = AppTheme.colors.inkSecondary, fontSize = 13.sp)
    }
}

/** One way or return; the value is what the server reads as trip_type, the label is translated. */
@Composable
internal fun TripTypeSelector(selected: String, onSelect: (String) -> Unit) {
    val settings = LocalAppSettings.current
    PillToggle(
        selection = selected,
        options = listOf(
            "oneway" to settings.t("В одну сторону", "One way", "Vienā virzienā"),
            stringResource(R.string.trip_return) to settings.t("Туда и обратно", "Return", "Turp un atpakaļ"),
        ),
        onSelect = onSelect,
    )
}

@Composable
internal fun AeroCard(content: @Composable ColumnScope.() -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(AppTheme.colors.bgCard, RoundedCornerShape(AppTheme.cardRadius.dp))
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        content = content,
    )
}

@Composable
internal fun AeroInputField(value: String, onValueChange: (String) -> Unit, label: String, placeholder: String) {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier.fillMaxWidth(),
        label = { Text(label) },
        placeholder = { Text(placeholder) },
        singleLine = true,
    )
}

/** Options are shown as they are sent, e.g. currency codes. */
@Composable
internal fun AeroSegmentedControl(label: String, options: List<String>, selected: String, onSelect: (String) -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(label.uppercase(), color = AppTheme.colors.inkSecondary, fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
        PillToggle(selection = selected, options = options.map { it to it }, onSelect = onSelect)
    }
}

/** While loading the button shows a spinner and takes no second click. */
@Composable
internal fun AeroButton(text: String, enabled: Boolean, isLoading: Boolean, modifier: Modifier = Modifier, onClick: () -> Unit) {
    Button(
        onClick = onClick,
        modifier = modifier,
        enabled = enabled && !isLoading,
        colors = ButtonDefaults.buttonColors(containerColor = AppTheme.colors.accentRust),
    ) {
        if (isLoading) {
            CircularProgressIndicator(Modifier.size(16.dp), color = Color.White, strokeWidth = 2.dp)
            Spacer(Modifier.width(8.dp))
        }
        Text(text, fontWeight = FontWeight.Bold)
    }
}

/** Shown only while there is a message; ✕ dismisses it. */
@Composable
internal fun AeroErrorBanner(message: String, onDismiss: () -> Unit) {
    if (message.isBlank()) return
    Row(
        modifier = Modifier.fillMaxWidth().background(Color(0xFFFDE9DF), RoundedCornerShape(12.dp)).padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(message, modifier = Modifier.weight(1f), color = Color(0xFFB04A1F), fontSize = 13.sp)
        Text("✕", modifier = Modifier.clickable(onClick = onDismiss).padding(start = 12.dp), color = Color(0xFFB04A1F))
    }
}

/** Tells what is being searched while the server answers, which takes a while when it has slept. */
@Composable
internal fun AeroWarmUpBanner(navController: NavHostController, settings: AppSettings, from: String, to: String, departDate: String) {
    Row(
        modifier = Modifier.fillMaxWidth().background(AppTheme.colors.bgCard, RoundedCornerShape(12.dp)).padding(12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
        Text(
            settings.t(
                "Ищем рейсы $from → $to на $departDate. Первый поиск может занять до минуты, пока сервер просыпается.",
                "Searching flights $from → $to on $departDate. The first search can take up to a minute while the server wakes up.",
                "Meklējam reisus $from → $to $departDate. Pirmā meklēšana var aizņemt līdz minūtei, kamēr serveris pamostas.",
            ),
            color = AppTheme.colors.inkSecondary,
            fontSize = 12.5.sp,
        )
    }
}
