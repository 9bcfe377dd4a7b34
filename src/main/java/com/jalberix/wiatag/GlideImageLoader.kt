/*
 * Implements ImageLoader on Glide, where each method starts a request bound to the ImageView's
 * context and draws into that view. The listener and fitted variants cap the decoded size at the
 * screen dimensions and need the view's context to be an Activity. The listener variant also
 * reports the end of the request through GlideLoadingListener.
 */
package com.jalberix.wiatag

import android.app.Activity
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.jalberix.utils.getScreenHeight
import com.jalberix.utils.getScreenWidth
import com.jalberix.utils.image.ImageLoader
import com.jalberix.utils.image.ImageLoadingListener

class GlideImageLoader : ImageLoader {

    override fun loadImage(url: String, imageView: ImageView, loadingListener: ImageLoadingListener) {
        // The cast throws ClassCastException when the view's context is not an Activity, for
        // example an application context.
        val activity = imageView.context as Activity
        val options = RequestOptions().override(getScreenWidth(activity), getScreenHeight(activity))
        Glide.with(activity).load(url).apply(options)
            .listener(GlideLoadingListener(loadingListener, url, imageView))
            .into(imageView)
    }

    override fun loadImage(url: String, imageView: ImageView) {
        Glide.with(imageView.context).load(url).into(imageView)
    }

    override fun loadThumbnail(url: String, imageView: ImageView) {
        // thumbnail(0.3f) shows the same image decoded at 30% of the target size until the
        // full-size request finishes.
        Glide.with(imageView.context).load(url).thumbnail(0.3f).into(imageView)
    }

    override fun loadFitted(url: String, imageView: ImageView) {
        val activity = imageView.context as Activity
        val options = RequestOptions().override(getScreenWidth(activity), getScreenHeight(activity))
        Glide.with(activity).load(url).apply(options).into(imageView)
    }

    override fun cancel(imageView: ImageView) {}
}
