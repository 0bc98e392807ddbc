/*
 * Builds an activity PendingIntent by passing the caller's arguments unchanged to
 * PendingIntent.getActivity.
 */
package com.google.android.gms.internal.base;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

public final class zak {
    private static volatile boolean zab = false;
    // Same value as PendingIntent.FLAG_MUTABLE.
    public static final int zaa = 33554432;

    public static PendingIntent zaa(Context context, int requestCode, Intent intent, int flags) {
        // Flags pass through as given, so callers must include zaa when a mutable intent is
        // wanted.
        return PendingIntent.getActivity(context, requestCode, intent, flags);
    }
}
