package com.google.android.gms.internal.cloudmessaging;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

public final class zzr {
    private static volatile boolean zzb = false;
    // Same value as PendingIntent.FLAG_MUTABLE.
    public static final int zza = 33554432;

    // The request code argument is ignored; 0 is always used.
    public static PendingIntent zza(Context context, int requestCode, Intent intent, int flags) {
        // With a fixed code, equal intents resolve to one shared PendingIntent, so
        // FLAG_UPDATE_CURRENT or FLAG_CANCEL_CURRENT from any caller affects all holders.
        return PendingIntent.getBroadcast(context, 0, intent, flags);
    }
}
