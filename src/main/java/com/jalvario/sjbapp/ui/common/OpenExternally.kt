package com.jalvario.sjbapp.ui.common

import android.content.Context
import android.content.Intent
import android.net.Uri

/** Opens a link in the app that handles it (the browser); a missing link does nothing. */
fun openExternally(context: Context, url: String?) {
    if (url.isNullOrBlank()) return
    // NEW_TASK allows a non-activity context; with no handling app, startActivity throws
    // ActivityNotFoundException.
    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
}
