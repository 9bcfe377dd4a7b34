/*
 * Two shared UI helpers: a yes/no dialog that asks the user to confirm a deep link and reports the
 * choice through AppUtilsCallback, and a long toast for messages.
 */
package com.jalberix.wiatag.util;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.widget.Toast;

import com.movertis.localizador.R;

public class DialogUtils {

    public static void showConfirmDialog(Context activity, final AppUtils.AppUtilsCallback callback) {
        new AlertDialog.Builder(activity)
                .setTitle(R.string.app_name)
                .setMessage(R.string.deeplink_confirm)
                .setCancelable(false)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The dialog closes itself after a button click, so the callback does not
                        // need to dismiss it.
                        callback.onAccepted();
                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callback.onDeclined();
                    }
                })
                .show();
    }

    /**
     * A toast, so it stays visible after the caller finishes its activity.
     */
    public static void showMessage(Context context, String message) {
        Toast.makeText(context.getApplicationContext(), message, Toast.LENGTH_LONG).show();
    }
}
