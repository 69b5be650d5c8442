/*
 * Loads an image into an ImageView through Picasso, either from a drawable resource id or from a
 * URL. The image is scaled with fit to the view's size, and errorDrawable is shown both while
 * loading and on failure. An optional progress bar is hidden by the Picasso callback when the
 * request finishes either way, or at once if building the request throws.
 */
package com.zenvevan.api.payme.util.images

import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import com.zenvevan.api.payme.util.interfaces.IImageLoader
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso

class ImageLoader : IImageLoader {

    override fun loadFitCenter(drawable: Int, errorDrawable: Int, imageView: ImageView, progressBar: ProgressBar?) {
        try {
            Picasso
                .get()
                .load(drawable)
                .fit()
                .placeholder(errorDrawable)
                .error(errorDrawable)
                .into(imageView, hideOnDone(progressBar))
        } catch (e: Exception){
            // The request threw before its callback could run, so the bar is hidden here to keep
            // it from staying visible.
            progressBar?.visibility = View.GONE
            e.printStackTrace()
        }
    }

    override fun loadFitCenter(url: String, errorDrawable: Int, imageView: ImageView, progressBar: ProgressBar?) {
        try {

            Picasso
                .get()
                .load(url)
                .fit()
                .placeholder(errorDrawable)
                .error(errorDrawable)
                .into(imageView, hideOnDone(progressBar))
        } catch (e: Exception){
            // This is the same fallback as the resource overload: the bar is hidden here because
            // the callback will not fire.
            progressBar?.visibility = View.GONE
            e.printStackTrace()
        }
    }

    /** The progress bar goes away once the image has loaded or failed to. */
    private fun hideOnDone(progressBar: ProgressBar?) = object : Callback {
        override fun onSuccess() { progressBar?.visibility = View.GONE }
        override fun onError(e: Exception) { progressBar?.visibility = View.GONE }
    }
}
