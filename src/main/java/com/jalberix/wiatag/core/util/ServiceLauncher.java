package com.jalberix.wiatag.core.util;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

public class ServiceLauncher {

    /**
     * From API 26 a service started from the background must be a foreground one.
     */
    public static void startService(Context context, Intent intent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }
}
