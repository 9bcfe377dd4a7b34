/*
 * Triggers the sending of stored unsent entities by broadcast. start sends the broadcast at once
 * and may schedule a repeating one on the main looper. The static handler and runnable are the
 * shared state, guarded by the class lock in start and stop. Each received broadcast reads the
 * current connection info and settings and runs a new SendingTask, whose result is only logged.
 */
package com.jalberix.wiatag.core.connection;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.jalberix.wiatag.util.AppUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sends the stored unsent entities whenever com.jalberix.wiatag.CONNECTION arrives.
 */
public class ConnectionReceiver extends BroadcastReceiver {
    public static final String ACTION = "com.jalberix.wiatag.CONNECTION";
    public static final String KEY_CONNECT_MODE = "key_connect_mode";
    /** Seconds between the sends of connect mode 1. */
    public static final String KEY_CONNECT_MODE_TIMEOUT = "key_connect_mode_timeout";

    private static final Logger LOG = LoggerFactory.getLogger(ConnectionReceiver.class.getSimpleName());

    /**
     * Both are set together in start and cleared through stop; a non-null repeat means a
     * repetition is scheduled.
     */
    private static Handler handler;
    private static Runnable repeat;

    /**
     * Broadcasts ACTION to this app with only the connect-mode extras of the intent. Connect mode 1
     * with a timeout above 0 also repeats it every key_connect_mode_timeout seconds until stop,
     * replacing an earlier repetition.
     */
    public static synchronized void start(Context context, Intent intent) {
        final Context appContext = context.getApplicationContext();
        // setPackage keeps the broadcast inside this app.
        final Intent connectIntent = new Intent(ACTION).setPackage(appContext.getPackageName());
        for (String key : new String[]{KEY_CONNECT_MODE, KEY_CONNECT_MODE_TIMEOUT}) {
            if (intent.hasExtra(key)) {
                // Copied as int, so a key that is present but holds another type arrives as 0.
                connectIntent.putExtra(key, intent.getIntExtra(key, 0));
            }
        }
        appContext.sendBroadcast(connectIntent);

        // Multiplying by 1000L computes in long: a 30 s timeout becomes 30000 ms, and large values
        // cannot overflow an int.
        final long periodMs = intent.getIntExtra(KEY_CONNECT_MODE_TIMEOUT, 0) * 1000L;
        // A missing mode reads as -1, so only an explicit 1 repeats.
        if (intent.getIntExtra(KEY_CONNECT_MODE, -1) == 1 && periodMs > 0) {
            // Cancels any earlier repetition before the fields are replaced, so at most one runs.
            stop(appContext);
            handler = new Handler(Looper.getMainLooper());
            repeat = new Runnable() {
                @Override
                public void run() {
                    appContext.sendBroadcast(connectIntent);
                    // Reposts itself after each send and keeps repeating until stop removes it.
                    handler.postDelayed(this, periodMs);
                }
            };
            // The first repeat waits one full period, because the first broadcast was just sent.
            handler.postDelayed(repeat, periodMs);
        }
    }

    public static synchronized void stop(Context context) {
        if (repeat != null) {
            // repeat is only non-null after start has created handler, so handler is set whenever
            // this runs.
            handler.removeCallbacks(repeat);
            repeat = null;
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The incoming intent's extras are not read; each broadcast starts an independent
        // SendingTask, whose constructor begins the work.
        new SendingTask(context, AppUtils.getConnectionInfo(context), AppUtils.getConnectionSettings(context),
                false, false, new EntityCallback() {
                    @Override
                    protected void onSuccess() {
                        LOG.info("unsent entities sent");
                    }

                    @Override
                    protected void onError(byte error) {
                        LOG.warn("sending unsent entities stopped with error " + error);
                    }
                });
    }
}
