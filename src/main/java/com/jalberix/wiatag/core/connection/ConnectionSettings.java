/*
 * Mutable packet options: all sending switches are on by default, and status is null and statusId
 * -1 until set. isStatusSendingEnabled reports statusEventsEnabled, not sendStatus.
 */
package com.jalberix.wiatag.core.connection;

import android.util.Pair;

/**
 * What a data packet carries besides the position, and whether status events are stored.
 */
public class ConnectionSettings {
    public Pair<String, String> status;
    public int statusId = -1;
    public boolean sendLbs = true;
    public boolean sendProvider = true;
    public boolean sendAccuracy = true;
    public boolean sendBattery = true;
    public boolean sendStatus = true;
    public boolean sendMockLocation = true;
    public boolean statusEventsEnabled = true;

    public boolean isStatusSendingEnabled() {
        return statusEventsEnabled;
    }
}
