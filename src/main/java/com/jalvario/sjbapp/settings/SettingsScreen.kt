/*
 * Builds the settings screen from three controls: a notification switch, a colour-scheme picker
 * and a language picker, followed by a fixed version row. The selected language and colour scheme
 * are read as state from AppSettings, and taps are written back through its setters, so the marks
 * shown always follow the stored values. The notification switch shows the enabled state held by
 * PushNotificationManager; turning it on starts a POST_NOTIFICATIONS permission request, and the
 * manager's own callback sets the new state. Every visible string is passed to settings.t in
 * Russian, English and Latvian.
 */
package com.jalvario.sjbapp.settings

import android.Manifest
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.jalvario.sjbapp.push.PushNotificationManager
import com.jalvario.sjbapp.ui.theme.AppTheme

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsScreen(settings: AppSettings) {
    // Collecting these flows as state makes the screen recompose whenever a setter changes the
    // stored value, which moves the check marks below.
    val language by settings.language.collectAsState()
    val colorScheme by settings.colorScheme.collectAsState()
    val context = LocalContext.current
    // remember keeps one manager reference for as long as this composable stays in the
    // composition, instead of calling getInstance on every recomposition.
    val pushManager = remember { PushNotificationManager.getInstance(context) }
    val pushEnabled by pushManager.isEnabled.collectAsState()

    // The permission result is sent straight to the manager, which decides whether notifications
    // end up enabled; the lambda is remembered per manager so the launcher keeps a stable
    // callback.
    val notificationPermissionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission(),
        onResult = remember(pushManager) { { granted: Boolean -> pushManager.onPermissionResolved(granted) } }
    )

    // The 16.dp padding comes after verticalScroll, so it sits inside the scrolling content, while
    // innerPadding keeps that content clear of the top bar.
    Scaffold(
        containerColor = AppTheme.colors.bgPaper,
        topBar = { TopAppBar(title = { Text(settings.t("Настройки", "Settings", "Iestatījumi")) }) }
    ) { innerPadding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(24.dp),
        ) {
            // Each group puts its section and explanatory text 8.dp apart, while the outer column
            // spaces the groups 24.dp apart.
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                SettingsSection(title = settings.t("Уведомления", "Notifications", "Paziņojumi")) {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 16.dp, vertical = 10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // weight(1f) lets the label take all the width the switch doesn't need, so
                        // the switch sits at the row's end.
                        Text(
                            text = settings.t("Уведомления о новых заметках", "Notifications about new notes", "Paziņojumi par jaunām piezīmēm"),
                            modifier = Modifier.weight(1f),
                            color = AppTheme.colors.ink,
                            fontSize = 15.sp,
                        )
                        // Turning on goes through the permission request; the result decides the state.
                        val onCheckedChange = remember(notificationPermissionLauncher, pushManager) { { checked: Boolean ->
                            if (checked) {
                                // Turning the switch on does not change pushEnabled here; the
                                // switch only shows as on after onPermissionResolved updates the
                                // manager's state.
                                notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
                            } else {
                                // Turning it off needs no permission, so it goes to the manager
                                // directly.
                                pushManager.disable()
                            }
                        } }
                        // Because checked is tied to pushEnabled, a tap only moves the switch
                        // after the manager's flow emits a new value; if the permission is refused
                        // and the manager does not enable, the switch stays off.
                        Switch(
                            checked = pushEnabled,
                            onCheckedChange = onCheckedChange,
                            colors = SwitchDefaults.colors(
                                checkedThumbColor = AppTheme.colors.accentRust,
                                checkedTrackColor = AppTheme.colors.accentRust.copy(alpha = 0.5f),
                            ),
                        )
                    }
                }
                Text(
                    text = settings.t(
                        "Пуш-уведомление, когда на сайте появляется новая заметка о городе. Работает независимо от входа в «Сообщество».",
                        "A push notification whenever a new city note is published on the site. Works regardless of whether you're signed in to Community.",
                        "Push paziņojums, kad vietnē parādās jauna piezīme par pilsētu. Darbojas neatkarīgi no pierakstīšanās “Kopienā”.",
                    ),
                    color = AppTheme.colors.inkSecondary,
                    fontSize = 12.sp,
                )
            }
            SettingsSection(title = settings.t("Оформление", "Appearance", "Izskats")) {
                // Options appear in the enum's declaration order, one row per entry.
                AppColorScheme.entries.forEach { scheme ->
                    val label = when (scheme) {
                        // This when is used as a value, so it must cover every AppColorScheme
                        // entry; adding an entry will not compile until it gets a label here.
                        AppColorScheme.SYSTEM -> settings.t("Системная", "System", "Sistēmas")
                        AppColorScheme.LIGHT -> settings.t("Светлая", "Light", "Gaišā")
                        AppColorScheme.DARK -> settings.t("Тёмная", "Dark", "Tumšā")
                    }
                    // The remembered click lambda is keyed on settings and scheme, so each row
                    // keeps one stable callback across recompositions.
                    OptionRow(label = label, selected = scheme == colorScheme, onClick = remember(settings, scheme) { { settings.setColorScheme(scheme) } })
                }
            }

            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                SettingsSection(title = settings.t("Язык", "Language", "Valoda")) {
                    // Language rows show each option's own label rather than going through
                    // settings.t, so a language name reads the same whatever language is selected.
                    AppLanguage.entries.forEach { option ->
                        OptionRow(
                            label = option.label,
                            selected = option == language,
                            onClick = remember(settings, option) { { settings.setLanguage(option) } },
                        )
                    }
                }
                // This note sits outside the section card, in smaller secondary text.
                Text(
                    text = settings.t(
                        "Меняет и текст в приложении, и язык данных с сайта — названия городов и стран в заметках, точки на карте сообщества, тексты ошибок при поиске билетов.",
                        "Changes both the in-app text and the language of data from the site — city/country names in notes, community map labels, flight search error messages.",
                        "Maina gan lietotnes tekstu, gan datu valodu no vietnes — pilsētu un valstu nosaukumus piezīmēs, kopienas kartes punktus, kļūdu tekstus biļešu meklēšanā.",
                    ),
                    color = AppTheme.colors.inkSecondary,
                    fontSize = 12.sp,
                )
            }

            // The version row copies the card look of SettingsSection but has no heading and is
            // not clickable.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(AppTheme.colors.bgCard, RoundedCornerShape(AppTheme.cardRadius.dp))
                    .padding(horizontal = 16.dp, vertical = 14.dp),
                verticalAlignment = Alignment.Top,
            ) {
                Text(settings.t("Версия", "Version", "Versija"), color = AppTheme.colors.ink)
                Spacer(Modifier.weight(1f))
                // The version text is a fixed literal in this file, so it changes only when this
                // line is edited.
                Text("1.0.4 (13)", color = AppTheme.colors.inkSecondary)
            }
        }
    }
}

/**
 * Draws a heading, turned to upper case, above a rounded card with the bgCard background, and
 * places the caller's rows inside that card in order.
 */
@Composable
private fun SettingsSection(title: String, content: @Composable () -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(
            text = title.uppercase(),
            color = AppTheme.colors.inkSecondary,
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold,
        )
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(AppTheme.colors.bgCard, RoundedCornerShape(AppTheme.cardRadius.dp)),
        ) {
            content()
        }
    }
}

/**
 * Draws one selectable row whose whole width responds to taps. The check mark appears only when
 * selected is true, and the caller works that out by comparing the row's option with the current
 * setting.
 */
@Composable
private fun OptionRow(label: String, selected: Boolean, onClick: () -> Unit) {
    // clickable comes before padding, so the padded area is part of the touch target and the press
    // feedback.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, modifier = Modifier.weight(1f), color = AppTheme.colors.ink)
        // When the row is not selected no icon is drawn, and the weighted label fills the whole
        // row.
        if (selected) {
            Icon(Icons.Outlined.Check, contentDescription = null, tint = AppTheme.colors.accentRust)
        }
    }
}
