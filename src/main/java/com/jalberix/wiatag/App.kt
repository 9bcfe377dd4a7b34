/*
 * Application object, so onCreate runs once per process before any other component starts. It
 * initializes Firebase and registerAll, then queues a store cleanup on the store's writeExecutor
 * instead of running it during startup. It supplies LocationTrackingService as the service class
 * and one image loader shared by every caller. reset turns tracking off and clears the store, and
 * does nothing for a null context.
 */
package com.jalberix.wiatag

import android.app.Application
import android.content.Context
import com.google.firebase.FirebaseApp
import com.jalberix.utils.image.ImageLoader
import com.jalberix.utils.image.ImageLoaderProvider
import com.jalberix.wiatag.core.ServiceClassProvider
import com.jalberix.wiatag.core.cache.LocationStore
import com.jalberix.wiatag.receivers.PowerConnectionReceiver
import com.jalberix.wiatag.service.LocationTrackingService
import com.jalberix.wiatag.util.AppUtils

class App : Application(), ServiceClassProvider, ImageLoaderProvider {

    var powerConnectionReceiver: PowerConnectionReceiver? = null

    private val imageLoader = GlideImageLoader()

    override fun onCreate() {
        super.onCreate()
        FirebaseApp.initializeApp(this)
        registerAll(this)
        // Sends that a killed process left under way are unsent again.
        LocationStore.writeExecutor.execute { LocationStore.getInstance(this).clearPendingFlags() }
    }

    override fun getServiceClass(): Class<*> = LocationTrackingService::class.java

    override fun getImageLoader(): ImageLoader = imageLoader

    companion object {
        /** Stops tracking and forgets the stored positions before another unit logs in. */
        @JvmStatic
        fun reset(context: Context?) {
            context ?: return
            AppUtils.setTrackingEnabled(context, false)
            LocationStore.getInstance(context).clearAll(null)
        }
    }
}
