/*
 * Static helpers that read device state through the given Context (connectivity, roaming, battery
 * and the serving cell) and turn it into values ready for outgoing messages. These are a 14-byte
 * cell record, an accuracy squeezed into one byte, and typed parameters taken from JSON and fed to
 * a MessageBuilder. The methods share no state, and each asks the matching system service again on
 * every call. getLbsData hands all byte packing to lbs, and readFile loads a whole file into
 * memory.
 */
package com.jalberix.wiatag.core.util;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Build;
import android.telephony.CellInfo;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;
import android.telephony.TelephonyManager;
import android.util.Base64;

import com.jalberix.wiatag.core.model.LocationEntity;
import com.jalberix.wiatag.core.protocol.MessageBuilder;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Iterator;
import java.util.List;

public class NetworkUtils {
    /**
     * The logger is named after the simple class name, not the fully qualified one.
     */
    private static final Logger LOG = LoggerFactory.getLogger(NetworkUtils.class.getSimpleName());

    public static boolean isConnected(Context context) {
        ConnectivityManager manager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager and having no active network both end as "not connected"
        // rather than as an exception.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isNetworkAvailable(Context context) {
        // Gives exactly the same answer as isConnected.
        return isConnected(context);
    }

    public static boolean isRoaming(Context context) {
        TelephonyManager manager =
                (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Gives false when the device has no telephony service.
        return manager != null && manager.isNetworkRoaming();
    }

    /**
     * Percent from the sticky battery broadcast, or -1 when unknown.
     */
    public static int getBatteryLevel(Context context) {
        // Registering a null receiver only returns the last sticky battery intent and registers
        // nothing, so there is nothing to unregister afterwards.
        Intent intent = context.getApplicationContext()
                .registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (intent == null) {
            return -1;
        }
        int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        // Multiplying before dividing keeps precision, e.g. level 45 and scale 50 give 90, and
        // level 1 and scale 3 give 33 because integer division truncates.
        return level < 0 || scale <= 0 ? -1 : level * 100 / scale;
    }

    /**
     * The registered (serving) cell, 14 bytes big-endian as protocol.LbsData reads them:
     * mcc (short), mnc (short), lac (int; the TAC for LTE), cellId (int; the CI for LTE),
     * signal (short, dBm). Null when there is no registered GSM, WCDMA or LTE cell or no
     * permission.
     */
    public static byte[] getLbsData(Context context) {
        // TelephonyManager.getAllCellInfo exists only from API 17.
        if (Build.VERSION.SDK_INT < 17) {
            return null;
        }
        TelephonyManager manager =
                (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        List<CellInfo> cells;
        try {
            // A null manager and a missing location permission both end as null instead of
            // failing.
            cells = manager == null ? null : manager.getAllCellInfo();
        } catch (SecurityException e) {
            LOG.warn("no permission for cell info");
            return null;
        }
        // getAllCellInfo may itself return null when the device cannot report cells.
        if (cells == null) {
            return null;
        }
        // The first registered cell of a supported type wins. Neighbour cells, and registered
        // cells of other types, are skipped and the loop goes on.
        for (CellInfo cell : cells) {
            if (!cell.isRegistered()) {
                continue;
            }
            if (cell instanceof CellInfoGsm) {
                CellInfoGsm gsm = (CellInfoGsm) cell;
                return lbs(gsm.getCellIdentity().getMcc(), gsm.getCellIdentity().getMnc(),
                        gsm.getCellIdentity().getLac(), gsm.getCellIdentity().getCid(),
                        gsm.getCellSignalStrength().getDbm());
            }
            if (cell instanceof CellInfoLte) {
                CellInfoLte lte = (CellInfoLte) cell;
                // For LTE the TAC fills the lac slot and the CI fills the cellId slot, so a reader
                // sees the same layout for every radio type.
                return lbs(lte.getCellIdentity().getMcc(), lte.getCellIdentity().getMnc(),
                        lte.getCellIdentity().getTac(), lte.getCellIdentity().getCi(),
                        lte.getCellSignalStrength().getDbm());
            }
            // CellInfoWcdma appeared in API 18, so the version test comes first and the class is
            // never referenced on API 17.
            if (Build.VERSION.SDK_INT >= 18 && cell instanceof CellInfoWcdma) {
                CellInfoWcdma wcdma = (CellInfoWcdma) cell;
                return lbs(wcdma.getCellIdentity().getMcc(), wcdma.getCellIdentity().getMnc(),
                        wcdma.getCellIdentity().getLac(), wcdma.getCellIdentity().getCid(),
                        wcdma.getCellSignalStrength().getDbm());
            }
        }
        // Reached when no registered cell is GSM, LTE or WCDMA.
        return null;
    }

    private static byte[] lbs(int mcc, int mnc, int lac, int cellId, int signal) {
        // ByteBuffer writes big-endian by default, and 2+2+4+4+2 fills exactly 14 bytes. The short
        // casts keep only the low 16 bits, e.g. mcc 250 becomes 0x00FA, and Android's
        // "unavailable" value Integer.MAX_VALUE becomes 0xFFFF.
        return ByteBuffer.allocate(14).putShort((short) mcc).putShort((short) mnc).putInt(lac)
                .putInt(cellId).putShort((short) signal).array();
    }

    /**
     * Metres, rounded and limited to 0..255 (read back unsigned).
     */
    public static int convertAccuracy(float accuracy) {
        // Math.round goes half up, so 12.5 gives 13. A reading of 300.0 gives 255, negative
        // readings give 0, and NaN rounds to 0.
        return Math.max(0, Math.min(255, Math.round(accuracy)));
    }

    /**
     * Hands each parameter of a LocationEntity params or statuses JSON object to the builder:
     * numbers as int, strings as text, {"base64": ...} objects as binary.
     */
    public static void addJsonParameters(String json, MessageBuilder builder) {
        try {
            // Invalid JSON adds nothing. A JSONException part way through, such as an object
            // without the base64 key, leaves the parameters already added in place.
            JSONObject object = new JSONObject(json);
            Iterator<String> names = object.keys();
            while (names.hasNext()) {
                String name = names.next();
                Object value = object.get(name);
                if (value instanceof Number) {
                    // intValue truncates, so 3.7 is sent as 3, and a long keeps only its low 32
                    // bits.
                    builder.addIntParam(name, ((Number) value).intValue());
                } else if (value instanceof JSONObject) {
                    builder.addBinaryParam(name, Base64.decode(
                            ((JSONObject) value).getString(LocationEntity.BINARY_KEY), Base64.NO_WRAP));
                } else {
                    // Booleans, arrays and JSON null go as their string forms, e.g. true becomes
                    // "true".
                    builder.addTextParam(name, String.valueOf(value));
                }
            }
        } catch (JSONException e) {
            LOG.warn("bad parameters json: " + json, e);
        }
    }

    public static byte[] readFile(File file) throws IOException {
        InputStream input = new FileInputStream(file);
        // The finally block closes the stream even when a read throws.
        try {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            // read may return fewer bytes than the buffer holds, so only the first read bytes are
            // copied each time.
            while ((read = input.read(buffer)) != -1) {
                output.write(buffer, 0, read);
            }
            return output.toByteArray();
        } finally {
            input.close();
        }
    }
}
