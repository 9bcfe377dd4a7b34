package com.jalberix.wiatag.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.jalberix.wiatag.AppDefaults;
import com.jalberix.wiatag.core.TrackingService;
import com.jalberix.wiatag.core.cache.LocationStore;
import com.jalberix.wiatag.core.connection.ConnectionInfo;
import com.jalberix.wiatag.core.connection.ConnectionSettings;
import com.jalberix.wiatag.util.AppUtils;
import com.jalberix.wiatag.util.ModeUtils;
import com.jalberix.wiatag.util.preferences.Preferences;
import com.movertis.localizador.R;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The app's tracking service: the work mode's values, the saved unit and a foreground notification.
 */
public class LocationTrackingService extends TrackingService {
    /**
     * One row per work mode (0 active, 1 standard, 2 smart, 3 economy): serviceMode (2 = stop
     * locating while idle), modeTimeout (s between fixes), connectMode (0 = send every entity at
     * once, 1 = send in batches), connectModeTimeout (s between batches), locationSource (0 GPS,
     * 1 network), motionDetectors (bit 1 = accelerometer), motionTimeout (s between motion events).
     */
    private static final int[][] MODES = {
            {0, 5, 0, 0, 0, 1, 10},
            {0, 30, 1, 300, 0, 1, 10},
            {2, 10, 0, 0, 0, 1, 10},
            {0, 300, 1, 1800, 1, 1, 10},
    };
    private static final String CHANNEL_ID = "tracking";

    private Logger logger = LoggerFactory.getLogger(LocationTrackingService.class.getSimpleName());

    @Override
    protected void setupConnection() {
        int[] values;
        if (AppUtils.isCustomModeEnabled(this)) {
            values = ModeUtils.getCustomModeValues(this, MODES[AppDefaults.MODE]);
        } else {
            String mode = Preferences.readString(this, Preferences.KEY_MODE);
            values = MODES[mode.isEmpty() ? AppDefaults.MODE : Integer.parseInt(mode)];
        }
        serviceMode = values[0];
        modeTimeout = values[1];
        connectMode = values[2];
        connectModeTimeout = values[3];
        locationSource = values[4];
        motionDetectors = values[5];
        motionTimeout = values[6];
    }

    @Override
    protected ConnectionInfo getConnectionInfo() {
        return AppUtils.getConnectionInfo(this);
    }

    @Override
    protected ConnectionSettings getConnectionSettings() {
        return AppUtils.getConnectionSettings(this);
    }

    @Override
    protected void onServiceStart() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel(CHANNEL_ID, getString(R.string.tracking_channel_name),
                            NotificationManager.IMPORTANCE_LOW));
        }
        startForeground(1, new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_menu_mylocation)
                .setContentTitle(getString(R.string.tracking_notification_title))
                .setOngoing(true)
                .build());
    }

    @Override
    protected boolean hasFailedSendingAttempt() {
        return !LocationStore.getInstance(this).getUnsent(1).isEmpty();
    }

    @Override
    protected void onMotionOccurred(String motionKey) {
        logger.info("Motion occurred: " + motionKey);
    }

    /**
     * Nothing to start besides what the base class starts.
     */
    @Override
    protected void startDetection() {
    }

    /**
     * Nothing to stop besides what the base class stops.
     */
    @Override
    protected void onServiceStop() {
    }
}
