package com.jalvario.sjbapp.community

import androidx.compose.runtime.staticCompositionLocalOf

/**
 * Reading this local outside a provider fails at once with the error below, so a missing provider
 * is caught on first use.
 */
val LocalCommunityAuth = staticCompositionLocalOf<CommunityAuth> {
    error("CommunityAuth не предоставлен — оберни экран в CompositionLocalProvider(LocalCommunityAuth provides ...)")
}
