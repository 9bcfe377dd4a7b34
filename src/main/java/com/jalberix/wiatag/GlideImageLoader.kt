package com.jalberix.wiatag

import android.app.Activity
import android.widget.ImageView
import com.c.a.c_2
import com.c.a.g.e
import com.jalberix.utils.getScreenHeight
import com.jalberix.utils.getScreenWidth
import com.jalberix.utils.image.ImageLoader
import com.jalberix.utils.image.ImageLoadingListener

class GlideImageLoader : ImageLoader {

    override fun loadImage(url: String, imageView: ImageView, loadingListener: ImageLoadingListener) {
        val activity = imageView.context as Activity
        val options = e().a(getScreenWidth(activity), getScreenHeight(activity))
        c_2.a(activity).a(url).a(options)
            .a(GlideLoadingListener(loadingListener, url, imageView))
            .a(imageView)
    }

    override fun loadImage(url: String, imageView: ImageView) {
        c_2.b(imageView.context).a(url).a(imageView)
    }

    override fun loadThumbnail(url: String, imageView: ImageView) {
        c_2.b(imageView.context).a(url).a(0.3f).a(imageView)
    }

    override fun loadFitted(url: String, imageView: ImageView) {
        val activity = imageView.context as Activity
        val options = e().a(getScreenWidth(activity), getScreenHeight(activity))
        c_2.a(activity).a(url).a(options).a(imageView)
    }

    override fun cancel(imageView: ImageView) {}
}
