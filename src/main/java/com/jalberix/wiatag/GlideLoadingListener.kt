package com.jalberix.wiatag

import android.graphics.drawable.Drawable
import android.widget.ImageView
import com.c.a.c.a_2
import com.c.a.c.b.o
import com.c.a.g.a.h
import com.c.a.g.d
import com.jalberix.utils.image.ImageLoadingListener

class GlideLoadingListener(private val listener: ImageLoadingListener, private val url: String, private val imageView: ImageView) : d<Drawable> {

    override fun a(e: o?, model: Any?, target: h<Drawable>?, isFirstResource: Boolean): Boolean {
        listener.onLoadingComplete(url, imageView, null)
        return false
    }

    override fun a(resource: Drawable?, model: Any?, target: h<Drawable>?, dataSource: a_2?, isFirstResource: Boolean): Boolean {
        listener.onLoadingComplete(url, imageView, null)
        return false
    }
}
