/*
 * Builds the app's top-level screen: a bottom navigation bar above a NavHost with one destination
 * per tab, starting on notes. Tab labels are chosen from three languages through settings.t, and
 * the tab shown as selected follows the current back-stack entry. All three places that switch
 * tabs use the same navigate options, so each tab keeps its state when you leave it and gets it
 * back when you return. A pending note slug from the push manager is collected as state. It forces
 * a switch to notes and is passed into NotesTabRoot, which clears it once it has been handled.
 */
package com.jalvario.sjbapp

import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AccountCircle
import androidx.compose.material.icons.outlined.FlightTakeoff
import androidx.compose.material.icons.outlined.Groups
import androidx.compose.material.icons.outlined.Hiking
import androidx.compose.material.icons.outlined.MenuBook
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import com.jalvario.sjbapp.activity.ActivityScreen
import com.jalvario.sjbapp.community.CommunityScreen
import com.jalvario.sjbapp.community.ProfileScreen
import com.jalvario.sjbapp.flights.FlightsScreen
import com.jalvario.sjbapp.notes.NotesTabRoot
import com.jalvario.sjbapp.push.PushNotificationManager
import com.jalvario.sjbapp.settings.AppSettings
import com.jalvario.sjbapp.settings.SettingsScreen
import com.jalvario.sjbapp.ui.theme.AppTheme

// While false, the flights tab is left out of the bottom bar.
private const val TICKETS_TAB_ENABLED = false

/**
 * Each tab's route must match a composable route in the NavHost below, because navigate throws on
 * a route the graph lacks. With the flag false the list holds five tabs, but the flights
 * destination stays registered in the NavHost.
 */
private val bottomTabs = listOf(
    BottomTab("notes", "Заметки", "Notes", "Piezīmes", Icons.Outlined.MenuBook),
    BottomTab("flights", "Билеты", "Flights", "Biļetes", Icons.Outlined.FlightTakeoff),
    BottomTab("community", "Сообщество", "Community", "Kopiena", Icons.Outlined.Groups),
    BottomTab("activity", "Активность", "Activity", "Aktivitāte", Icons.Outlined.Hiking),
    BottomTab("profile", "Профиль", "Profile", "Profils", Icons.Outlined.AccountCircle),
    BottomTab("settings", "Настройки", "Settings", "Iestatījumi", Icons.Outlined.Settings),
).let { tabs -> if (TICKETS_TAB_ENABLED) tabs else tabs.filter { it.route != "flights" } }

@Composable
fun RootScreen(settings: AppSettings) {
    val navController = rememberNavController()
    // Reading the entry as state recomposes this screen after every navigation, so the selected
    // tab and currentRoute stay current.
    val backStackEntry by navController.currentBackStackEntryAsState()
    // This is null until the NavHost has placed its first destination.
    val currentRoute = backStackEntry?.destination?.route

    // Push-notification deep-link plumbing.
    val context = LocalContext.current
    // remember keeps the getInstance lookup from running again on every recomposition.
    val pushManager = remember { PushNotificationManager.getInstance(context) }
    // As state, a new slug restarts the LaunchedEffect keyed on it and recomposes NotesTabRoot
    // with the new value.
    val pendingNoteSlug by pushManager.pendingNoteSlug.collectAsState()

    // When a pending note slug appears, switch to the notes tab unless it is already shown.
    LaunchedEffect(pendingNoteSlug) {
        // The route check stops a re-navigation when notes is already on screen, or comes first
        // (a null route: the NavHost has not placed its start destination, notes, yet); the slug
        // stays pending until NotesTabRoot reports it handled through onDeepLinkHandled, which
        // calls consumePendingNoteSlug.
        if (pendingNoteSlug != null && currentRoute != null && currentRoute != "notes") {
            navController.navigate("notes") {
                // Popping to the start destination with saveState keeps the stack shallow. For
                // example, going notes, then community, then activity leaves the stack as notes
                // and activity, with community's state saved, so Back from any tab lands on notes.
                popUpTo(navController.graph.findStartDestination().id) { saveState = true }
                // If the target is already on top, no second copy of it is pushed.
                launchSingleTop = true
                // Brings back the state saved by an earlier popUpTo for this route, such as scroll
                // position.
                restoreState = true
            }
        }
    }

    Scaffold(
        bottomBar = {
            NavigationBar(
                containerColor = AppTheme.colors.bgCard,
            ) {
                // Tapping the tab that is already selected calls navigate again, but
                // launchSingleTop keeps only one copy on the stack.
                bottomTabs.forEach { tab ->
                    NavigationBarItem(
                        selected = currentRoute == tab.route,
                        onClick = {
                        navController.navigate(tab.route) {
                            // These options are the same as in the deep-link effect, so a tab
                            // reached either way keeps the same saved state.
                            popUpTo(navController.graph.findStartDestination().id) { saveState = true }
                            launchSingleTop = true
                            restoreState = true
                        }
                    },
                        icon = { Icon(tab.icon, contentDescription = null) },
                        label = {
                            Text(
                                settings.t(tab.labelRu, tab.labelEn, tab.labelLv),
                                fontSize = 10.sp,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                            )
                        },
                        colors = NavigationBarItemDefaults.colors(
                            selectedIconColor = AppTheme.colors.accentRust,
                            selectedTextColor = AppTheme.colors.accentRust,
                            indicatorColor = AppTheme.colors.bgPaperAlt,
                            unselectedIconColor = AppTheme.colors.inkSecondary,
                            unselectedTextColor = AppTheme.colors.inkSecondary,
                        ),
                    )
                }
            }
        },
        containerColor = AppTheme.colors.bgPaper,
        contentWindowInsets = WindowInsets(0, 0, 0, 0),
    ) { padding ->
        NavHost(navController = navController, startDestination = "notes", modifier = Modifier.padding(padding)) {
            // Notes is also the start destination, which is why the effect above treats a null
            // route like notes.
            composable("notes") {
                // The slug stays set while notes recomposes; only onDeepLinkHandled clears it in
                // the push manager.
                NotesTabRoot(
                    settings = settings,
                    onSwitchToCommunity = {
                        navController.navigate("community") {
                            // Leaving notes this way saves its state, so tapping the notes tab
                            // later restores it.
                            popUpTo(navController.graph.findStartDestination().id) { saveState = true }
                            launchSingleTop = true
                            restoreState = true
                        }
                    },
                    pendingDeepLinkSlug = pendingNoteSlug,
                    onDeepLinkHandled = { pushManager.consumePendingNoteSlug() },
                )
            }
            // Of these destinations, only flights is handed navController.
            composable("flights") { FlightsScreen(navController, settings) }
            composable("community") { CommunityScreen(settings) }
            composable("activity") { ActivityScreen(settings) }
            composable("profile") { ProfileScreen(settings) }
            composable("settings") { SettingsScreen(settings) }
        }
    }
}
