package com.jalberix.wiatag.core.util;

import android.content.Context;
import android.location.Location;
import android.os.Build;
import android.provider.Settings;

public class MockLocationChecker {

    /**
     * 1 for a fix from a mock provider, 0 otherwise. Before API 18 a fix cannot say so itself,
     * so the developer setting that allows mock locations decides.
     */
    public static int getMockState(Context context, Location location) {
        boolean mock;
        if (Build.VERSION.SDK_INT >= 31) {
            mock = location.isMock();
        } else if (Build.VERSION.SDK_INT >= 18) {
            mock = location.isFromMockProvider();
        } else {
            mock = !"0".equals(Settings.Secure.getString(context.getContentResolver(),
                    Settings.Secure.ALLOW_MOCK_LOCATION));
        }
        return mock ? 1 : 0;
    }
}
