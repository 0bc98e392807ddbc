/*
 * Builds the profile tab from the session flows of the shared CommunityAuth. With no token it
 * offers sign-in in the browser. With a token but no profile yet, it shows a spinner and any
 * error. Once the profile arrives, it shows the profile card, the places section and the account
 * section, all reading the same ApiCommunityMe. The profile is reloaded whenever the token, the
 * language or the link result changes. Each section launches its own server actions on a coroutine
 * scope tied to it.
 */
package com.jalvario.sjbapp.community

import android.graphics.BitmapFactory
import android.util.Base64
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.jalvario.sjbapp.R
import com.jalvario.sjbapp.data.ApiCommunityMe
import com.jalvario.sjbapp.data.ApiConfig
import com.jalvario.sjbapp.settings.AppSettings
import com.jalvario.sjbapp.ui.common.openExternally
import com.jalvario.sjbapp.ui.theme.AppTheme
import com.jalvario.sjbapp.ui.theme.parseHexColor
import kotlinx.coroutines.launch

/**
 * The profile tab. Signed out it offers sign-in with Google or Apple in the browser, whose redirect
 * reaches [CommunityAuth.handleRedirectUri]; signed in it shows the community profile with its
 * bases and routes, and lets the user edit it, change the photo, link the other provider, sign out
 * or delete the account.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ProfileScreen(settings: AppSettings) {
    // The CommunityAuth comes from the composition and is the same instance the places and account
    // sections receive.
    val auth = LocalCommunityAuth.current
    // A null token means signed out. me stays null until the profile has been loaded.
    val token by auth.token.collectAsState()
    val me by auth.me.collectAsState()
    // Shown here while the profile can't be loaded; once it is, by the places section.
    val errorMessage by auth.errorMessage.collectAsState()
    // A pair of success and provider id, set after an attempt to link a provider, and shown by the
    // account section.
    val linkResult by auth.linkResult.collectAsState()
    val language by settings.language.collectAsState()

    // Loads the profile on sign-in and again in a new language; a link result brings the new
    // provider into the list.
    LaunchedEffect(token, language, linkResult) { auth.refreshMe(settings) }

    Scaffold(
        containerColor = AppTheme.colors.bgPaper,
        topBar = { TopAppBar(title = { Text(settings.t("Профиль", "Profile", "Profils")) }) },
    ) { innerPadding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            // Copied into a local val so it can be smart cast to non-null in the else branch,
            // which a delegated property does not allow.
            val current = me
            when {
                // The token is checked first, so a signed-out user sees sign-in even if a profile
                // is still held.
                token == null -> SignInSection(settings)
                current == null -> {
                    errorMessage?.let { Text(it, color = AppTheme.colors.accentRust, fontSize = 14.sp) }
                    // The spinner stays until me arrives, even while an error is shown above it.
                    CircularProgressIndicator(color = AppTheme.colors.accentRust)
                }
                else -> {
                    ProfileCard(current, auth, settings)
                    PlacesSection(current, auth, settings)
                    AccountSection(current, linkResult, auth, settings)
                }
            }
        }
    }
}

/**
 * Each button opens the server's mobile login path in an external browser. Nothing here waits for
 * the result.
 */
@Composable
private fun SignInSection(settings: AppSettings) {
    val context = LocalContext.current
    Text(
        settings.t(
            "Войдите, чтобы отметить свои базы и маршруты и появиться на карте сообщества.",
            "Sign in to mark your bases and routes and appear on the community map.",
            "Piesakieties, lai atzīmētu savas bāzes un maršrutus un parādītos kopienas kartē.",
        ),
        color = AppTheme.colors.ink,
        fontSize = 15.sp,
    )
    Button(
        onClick = { openExternally(context, ApiConfig.COMMUNITY_BASE_URL + "auth/google/login/mobile") },
        modifier = Modifier.fillMaxWidth(),
        colors = ButtonDefaults.buttonColors(containerColor = AppTheme.colors.accentRust, contentColor = Color.White),
    ) { Text(settings.t("Войти через Google", "Sign in with Google", "Pieteikties ar Google")) }
    Button(
        onClick = { openExternally(context, ApiConfig.COMMUNITY_BASE_URL + "auth/apple/login/mobile") },
        modifier = Modifier.fillMaxWidth(),
        colors = ButtonDefaults.buttonColors(containerColor = Color.Black, contentColor = Color.White),
    ) {
        // The description is null because the button's text already names Apple.
        Image(painterResource(R.drawable.ic_apple_logo), contentDescription = null, modifier = Modifier.size(18.dp))
        Spacer(Modifier.width(8.dp))
        Text(settings.t("Войти через Apple", "Sign in with Apple", "Pieteikties ar Apple"))
    }
}

/**
 * Shows the profile read-only, or as eight editable fields once the edit button is pressed.
 */
@Composable
private fun ProfileCard(me: ApiCommunityMe, auth: CommunityAuth, settings: AppSettings) {
    val scope = rememberCoroutineScope()
    var editing by remember { mutableStateOf(false) }
    // Eight field states in a fixed order: name, surname, username, bio, then the four social
    // links. They are remembered without keys, so a new me does not overwrite edits in progress.
    val fields = remember { List(8) { mutableStateOf("") } }
    // Kotlin list destructuring stops at component5, so the eight states are taken as two groups
    // of four.
    val (name, surname, username, bio) = fields
    val (socialFacebook, socialInstagram, socialTelegram, socialYoutube) = fields.drop(4)

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(AppTheme.colors.bgCard, RoundedCornerShape(AppTheme.cardRadius.dp))
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Avatar(me, settings)
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Text("${me.name} ${me.surname}", color = AppTheme.colors.ink, fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
                me.username?.let { Text("@$it", color = AppTheme.colors.inkSecondary, fontSize = 14.sp) }
            }
            if (!editing) {
                // Copies the current profile into the fields only when editing starts. The listOf
                // order must match the order of fields, and missing values become empty strings.
                IconButton(
                    onClick = {
                        listOf(me.name, me.surname, me.username, me.bio, me.socialFacebook, me.socialInstagram, me.socialTelegram, me.socialYoutube)
                            .forEachIndexed { i, value -> fields[i].value = value.orEmpty() }
                        editing = true
                    },
                    modifier = Modifier.semantics { contentDescription = settings.t("Изменить профиль", "Edit profile", "Labot profilu") },
                    content = editProfileIcon,
                )
            }
        }
        // Shown in both modes, so a username error stays visible while the user edits.
        me.usernameError?.let { Text(it, color = AppTheme.colors.accentRust, fontSize = 13.sp) }
        if (editing) {
            ProfileField(name, settings.t("Имя", "First name", "Vārds"))
            ProfileField(surname, settings.t("Фамилия", "Last name", "Uzvārds"))
            ProfileField(username, settings.t("Имя пользователя", "Username", "Lietotājvārds"))
            ProfileField(bio, settings.t("О себе", "About me", "Par sevi"))
            ProfileField(socialFacebook, "Facebook")
            ProfileField(socialInstagram, "Instagram")
            ProfileField(socialTelegram, "Telegram")
            ProfileField(socialYoutube, "YouTube")
            Row {
                TextButton(onClick = {
                    scope.launch {
                        // A setter for editing is passed in, so the save itself decides when to
                        // leave edit mode.
                        saveProfileEdits(auth, settings, { editing = it }, name, surname, username, bio, socialFacebook, socialInstagram, socialTelegram, socialYoutube)
                    }
                }) { Text(settings.t("Сохранить", "Save", "Saglabāt"), color = AppTheme.colors.accentRust) }
                // Cancel sends nothing. The typed values are overwritten from me the next time
                // editing starts.
                TextButton(onClick = { editing = false }) {
                    Text(settings.t("Отмена", "Cancel", "Atcelt"), color = AppTheme.colors.inkSecondary)
                }
            }
        } else {
            me.bio?.let { Text(it, color = AppTheme.colors.ink, fontSize = 15.sp) }
            // Only the social links that are set are listed, each labelled with its network.
            listOf("Facebook" to me.socialFacebook, "Instagram" to me.socialInstagram, "Telegram" to me.socialTelegram, "YouTube" to me.socialYoutube)
                .forEach { (label, value) -> value?.let { Text("$label: $it", color = AppTheme.colors.inkSecondary, fontSize = 14.sp) } }
            // For example, a null rank with 120 travelers and 14 of 195 countries shows "Rank: — /
            // 120 · Countries: 14 / 195". Without worldCountriesTotal, the " / 195" part is left
            // out.
            Text(
                settings.t("Место в рейтинге", "Rank", "Vieta reitingā") + ": ${me.rank ?: "—"} / ${me.totalTravelers} · " +
                    settings.t("Стран", "Countries", "Valstis") + ": ${me.countries}" + (me.worldCountriesTotal?.let { " / $it" } ?: ""),
                color = AppTheme.colors.inkSecondary,
                fontSize = 13.sp,
            )
        }
    }
}

@Composable
private fun ProfileField(state: MutableState<String>, label: String) {
    OutlinedTextField(
        value = state.value,
        onValueChange = { state.value = it },
        label = { Text(label) },
        singleLine = true,
        modifier = Modifier.fillMaxWidth(),
    )
}

@Composable
private fun Avatar(me: ApiCommunityMe, settings: AppSettings) {
    // Decoded only when avatarB64 changes, not on every recomposition.
    val bitmap = remember(me.avatarB64) {
        // runCatching absorbs malformed Base64, and decodeByteArray returns null for bytes that
        // are not an image. Both cases fall back to the initials.
        me.avatarB64?.let { b64 ->
            runCatching { Base64.decode(b64, Base64.DEFAULT).let { BitmapFactory.decodeByteArray(it, 0, it.size) } }.getOrNull()
        }
    }
    val modifier = Modifier.size(64.dp).clip(CircleShape)
    if (bitmap != null) {
        Image(
            bitmap.asImageBitmap(),
            contentDescription = settings.t("Фото профиля", "Profile photo", "Profila foto"),
            modifier = modifier,
            contentScale = ContentScale.Crop,
        )
    } else {
        Box(modifier.background(parseHexColor(me.color)), contentAlignment = Alignment.Center) {
            // Initials take the first letter of each name, so "anna" and "berg" give "AB". An
            // empty name adds no letter.
            Text(
                (me.name.take(1) + me.surname.take(1)).uppercase(),
                color = Color.White,
                fontSize = 22.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
    }
}

/**
 * Lists the linked providers and the last link result. It offers to link any provider not yet
 * present and holds the photo, sign-out and delete actions.
 */
@Composable
private fun AccountSection(me: ApiCommunityMe, linkResult: Pair<Boolean, String>?, auth: CommunityAuth, settings: AppSettings) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var confirmDelete by remember { mutableStateOf(false) }
    // The picker returns null when the user backs out, and nothing is uploaded then.
    val avatarPicker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) scope.launch { uploadAvatar(context, uri, auth, settings) }
    }
    // Capitalizes the first letter of a provider id, so "google" becomes "Google".
    val providerName = { p: String -> p.replaceFirstChar { it.uppercase() } }

    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        SectionTitle(settings.t("Аккаунт", "Account", "Konts"))
        Text(
            settings.t("Вход через", "Signed in with", "Pieteikšanās ar") + ": " + me.providers.joinToString { providerName(it) },
            color = AppTheme.colors.ink,
            fontSize = 14.sp,
        )
        // success chooses both the text and its colour. The provider name appears only in the
        // success text.
        linkResult?.let { (success, provider) ->
            Text(
                if (success) settings.t("Аккаунт ${providerName(provider)} привязан", "${providerName(provider)} account linked", "${providerName(provider)} konts piesaistīts")
                else settings.t("Не удалось привязать аккаунт", "Could not link the account", "Neizdevās piesaistīt kontu"),
                color = if (success) AppTheme.colors.ink else AppTheme.colors.accentRust,
                fontSize = 14.sp,
            )
        }
        val accent = AppTheme.colors.accentRust
        // Each link button appears only while its provider id is absent from me.providers.
        if ("google" !in me.providers) AccountAction(settings.t("Привязать Google", "Link Google", "Piesaistīt Google"), accent) {
            scope.launch { linkGoogleAccount(auth, context, settings) }
        }
        if ("apple" !in me.providers) AccountAction(settings.t("Привязать Apple", "Link Apple", "Piesaistīt Apple"), accent) {
            scope.launch { linkAppleAccount(auth, context, settings) }
        }
        AccountAction(settings.t("Сменить фото", "Change photo", "Mainīt foto"), accent) {
            // The picker is limited to images, and the chosen uri goes to the launcher callback
            // above.
            avatarPicker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
        }
        AccountAction(settings.t("Выйти", "Sign out", "Izrakstīties"), AppTheme.colors.ink) {
            scope.launch { signOutFromProfile(auth) }
        }
        // Deleting first asks for confirmation in the dialog below.
        AccountAction(settings.t("Удалить аккаунт", "Delete account", "Dzēst kontu"), accent) { confirmDelete = true }
    }

    if (confirmDelete) {
        // Confirm closes the dialog before launching the delete, so it does not stay open while
        // the request runs. Dismissing the dialog sends nothing.
        AlertDialog(
            onDismissRequest = { confirmDelete = false },
            containerColor = AppTheme.colors.bgCard,
            text = {
                Text(
                    settings.t(
                        "Удалить аккаунт вместе с базами и маршрутами? Это нельзя отменить.",
                        "Delete the account with its bases and routes? This can't be undone.",
                        "Dzēst kontu kopā ar bāzēm un maršrutiem? To nevar atsaukt.",
                    ),
                    color = AppTheme.colors.ink,
                )
            },
            confirmButton = {
                TextButton(onClick = {
                    confirmDelete = false
                    scope.launch { auth.deleteAccount(settings) }
                }) { Text(settings.t("Удалить", "Delete", "Dzēst"), color = AppTheme.colors.accentRust) }
            },
            dismissButton = {
                TextButton(onClick = { confirmDelete = false }) {
                    Text(settings.t("Отмена", "Cancel", "Atcelt"), color = AppTheme.colors.inkSecondary)
                }
            },
        )
    }
}

/**
 * A text button in the given colour, used for every account action.
 */
@Composable
private fun AccountAction(label: String, color: Color, onClick: () -> Unit) {
    TextButton(onClick = onClick) { Text(label, color = color, fontSize = 15.sp) }
}
