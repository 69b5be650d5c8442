package com.zenvevan.api.payme.util.interfaces

import android.widget.ImageView
import android.widget.ProgressBar

/**
 * Loads an image, from a drawable resource or a URL, into an ImageView; errorDrawable shows while
 * loading and on failure.
 */
interface IImageLoader {
    fun loadFitCenter(drawable: Int, errorDrawable: Int, imageView: ImageView, progressBar: ProgressBar?)
    fun loadFitCenter(url: String, errorDrawable: Int, imageView: ImageView, progressBar: ProgressBar?)
}
