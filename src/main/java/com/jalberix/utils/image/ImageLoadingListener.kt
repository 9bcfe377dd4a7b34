/*
 * Receives the requested url, its target view and an optional bitmap once loading ends.
 */
package com.jalberix.utils.image

import android.graphics.Bitmap
import android.view.View

interface ImageLoadingListener {

    fun onLoadingComplete(url: String, view: View, loadedImage: Bitmap?)
}
