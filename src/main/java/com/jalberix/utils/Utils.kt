/*
 * Small helpers: screen width and height in pixels from the activity's default display, read into
 * a new DisplayMetrics on each call, and ifNotNull, which runs the block only with a non-null
 * value and, being inline, lets the block return from its caller.
 */
package com.jalberix.utils

import android.app.Activity
import android.util.DisplayMetrics

fun getScreenWidth(activity: Activity): Int = displayMetrics(activity).widthPixels

fun getScreenHeight(activity: Activity): Int = displayMetrics(activity).heightPixels

private fun displayMetrics(activity: Activity): DisplayMetrics =
    DisplayMetrics().also { activity.windowManager.defaultDisplay.getMetrics(it) }

inline fun <T> ifNotNull(value: T?, block: (T) -> Unit) {
    if (value != null) block(value)
}
