/*
 * Turns the string values kept in Preferences into the objects the core connection code takes, and
 * switches the tracking service on and off. getConnectionInfo and getConnectionSettings read
 * Preferences anew on every call, so any later write shows up in the next call; authData and
 * positionalData only wrap them. setTrackingEnabled saves the flag first and then starts or stops
 * the service whose class the Application supplies.
 */
package com.jalberix.wiatag.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Pair;

import com.jalberix.wiatag.core.ServiceClassProvider;
import com.jalberix.wiatag.core.connection.ConnectionInfo;
import com.jalberix.wiatag.core.connection.ConnectionSettings;
import com.jalberix.wiatag.core.util.ParamsSerializer;
import com.jalberix.wiatag.core.util.ServiceLauncher;
import com.jalberix.wiatag.util.preferences.Preferences;

/**
 * The saved unit and settings as the core classes take them, and the tracking switch.
 */
public class AppUtils {

    /**
     * Yes/no answer for a prompt; DialogUtils.showConfirmDialog calls exactly one of these per
     * button press.
     */
    public interface AppUtilsCallback {
        void onAccepted();

        void onDeclined();
    }

    public static ConnectionInfo getConnectionInfo(Context context) {
        // An unset port or CRC reads as "" and becomes 0; any other non-numeric text makes
        // parseInt or parseLong throw. Example: KEY_PORT "" gives port 0, "5000" gives 5000.
        String port = Preferences.readString(context, Preferences.KEY_PORT);
        String crc = Preferences.readString(context, Preferences.KEY_CONFIG_CRC);
        return new ConnectionInfo(Preferences.readString(context, Preferences.KEY_HOST),
                TextUtils.isEmpty(port) ? 0 : Integer.parseInt(port),
                Preferences.readString(context, Preferences.KEY_UNIT_ID),
                Preferences.readString(context, Preferences.KEY_PASSWORD),
                Boolean.parseBoolean(Preferences.readString(context, "send_data_in_roaming")),
                false,
                TextUtils.isEmpty(crc) ? 0 : Long.parseLong(crc));
    }

    /**
     * Every sending option is on unless its setting reads "false".
     */
    public static ConnectionSettings getConnectionSettings(Context context) {
        ConnectionSettings settings = new ConnectionSettings();
        String status = Preferences.readString(context, Preferences.KEY_STATUS);
        // Status fields are set only when a status is saved; otherwise they keep whatever a new
        // ConnectionSettings starts with.
        if (!status.isEmpty()) {
            settings.status = new Pair<>("status", status);
            String statusId = Preferences.readString(context, Preferences.KEY_STATUS_ID);
            // An unset status id becomes -1, while non-numeric text throws NumberFormatException.
            settings.statusId = statusId.isEmpty() ? -1 : Integer.parseInt(statusId);
        }
        // Unlike the roaming flag in getConnectionInfo, an unset key here counts as on.
        settings.sendLbs = isOn(context, "send_lbs");
        settings.sendProvider = isOn(context, "send_provider");
        settings.sendAccuracy = isOn(context, "send_accuracy");
        settings.sendBattery = isOn(context, "send_battery");
        settings.sendStatus = isOn(context, "send_status");
        settings.sendMockLocation = isOn(context, "send_mock_location");
        settings.statusEventsEnabled = isOn(context, "send_status_events");
        return settings;
    }

    private static boolean isOn(Context context, String key) {
        // Exact, case-sensitive match: "False", "0" or "" all count as on.
        return !"false".equals(Preferences.readString(context, key));
    }

    public static ConnectionInfo authData(Context context) {
        return getConnectionInfo(context);
    }

    public static byte[] positionalData(Context context) {
        // The byte layout comes from ParamsSerializer; this only supplies the current options.
        return ParamsSerializer.serialize(getConnectionSettings(context));
    }

    public static boolean isTrackingEnabled(Context context) {
        // An unset key reads as "" and therefore as false.
        return Boolean.parseBoolean(Preferences.readString(context, Preferences.KEY_TRACKING_ENABLED));
    }

    public static void setTrackingEnabled(Context context, boolean enabled) {
        // A work time of 0 means no work-time extra goes into the intent.
        setTrackingEnabled(context, enabled, 0);
    }

    /**
     * A work time above 0 minutes goes on to the service, which stops itself when it runs out.
     */
    public static void setTrackingEnabled(Context context, boolean enabled, int workTimeMinutes) {
        // The flag is written before the service is touched, so it already reads as the new state
        // while the start or stop runs.
        Preferences.writeString(context, Preferences.KEY_TRACKING_ENABLED, String.valueOf(enabled));
        Intent intent = new Intent(context,
                ((ServiceClassProvider) context.getApplicationContext()).getServiceClass());
        // Example: 30 puts 30 under "service_work_time_min_extra"; 0 or a negative value puts
        // nothing.
        if (workTimeMinutes > 0) {
            intent.putExtra("service_work_time_min_extra", workTimeMinutes);
        }
        if (enabled) {
            ServiceLauncher.startService(context, intent);
        } else {
            // stopService matches the service by component, so the extra makes no difference here.
            context.stopService(intent);
        }
    }

    public static boolean isCustomModeEnabled(Context context) {
        // An unset key reads as false.
        return Boolean.parseBoolean(Preferences.readString(context, "custom_mode_enabled"));
    }

    public static void setComponentEnabled(Context context, Class component, boolean enabled) {
        // DONT_KILL_APP keeps the running process alive while the component's enabled state
        // changes.
        context.getPackageManager().setComponentEnabledSetting(new ComponentName(context, component),
                enabled ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                        : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);
    }
}
