/*
 * Helpers for the deep-link screens: reading one query parameter from a link string, finishing the
 * activity, and showing a blocking progress dialog.
 */
package com.jalberix.wiatag.ui.deeplink

import android.app.Activity
import android.app.ProgressDialog
import android.net.Uri

object DeepLinkUtils {

    fun getParameter(uri: String?, name: String): String? {
        val parsed = Uri.parse(uri ?: return null)
        // getQueryParameter throws on opaque URIs such as "mailto:x", hence the isHierarchical
        // check; a null link or an absent parameter gives null.
        return if (parsed.isHierarchical) parsed.getQueryParameter(name) else null
    }

    fun finishActivity(activity: Activity) {
        activity.finish()
    }

    @Suppress("DEPRECATION")
    fun showProgressDialog(activity: Activity, textRes: Int): ProgressDialog {
        val dialog = ProgressDialog(activity)
        dialog.setMessage(activity.getString(textRes))
        dialog.isIndeterminate = true
        // The dialog cannot be cancelled, so the caller must keep the returned dialog and dismiss
        // it itself.
        dialog.setCancelable(false)
        dialog.show()
        return dialog
    }
}
