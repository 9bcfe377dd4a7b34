/*
 * Declares the image operations views rely on: plain, listener-notified, thumbnail and
 * screen-fitted loads plus cancellation, independent of any one loading library.
 */
package com.jalberix.utils.image

import android.widget.ImageView

interface ImageLoader {

    fun loadImage(url: String, imageView: ImageView)

    fun loadImage(url: String, imageView: ImageView, loadingListener: ImageLoadingListener)

    fun loadThumbnail(thumbnail: String, imageView: ImageView)

    fun loadFitted(url: String, imageView: ImageView)

    fun cancel(imageView: ImageView)
}
