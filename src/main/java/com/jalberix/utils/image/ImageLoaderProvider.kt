/*
 * Supplies an ImageLoader to callers that only know this interface.
 */
package com.jalberix.utils.image

interface ImageLoaderProvider {

    fun getImageLoader(): ImageLoader
}
