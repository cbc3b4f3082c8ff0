/*
 * Supplies drawables for Html image tags shown in a TextView, returning an empty placeholder at
 * once and filling it in once Coil has loaded the image. getDrawable creates a UrlDrawable, then
 * launches a main-thread coroutine in the given scope that enqueues a Coil request. The success
 * and error callbacks both hand their drawable to updateDrawable. updateDrawable scales the image
 * to the TextView width, places it inside the placeholder and reassigns the text so the layout is
 * measured again.
 */
package com.privanex.amicalepolicevalence

import android.content.Context
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.text.Html
import android.util.Log
import android.widget.TextView

import androidx.core.content.ContextCompat

import coil.Coil
import coil.request.ImageRequest
import coil.target.Target

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class CustomImageGetter(private val context: Context, private val textView: TextView, private val parentScope: CoroutineScope) : Html.ImageGetter {

    override fun getDrawable(source: String): Drawable {
        // The placeholder is returned before anything loads, so the Html parser gets a Drawable
        // right away and the same object is filled in later.
        val urlDrawable = UrlDrawable(context.resources, Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888))
        // enqueue returns without waiting for the image, so this try/catch only covers building
        // and enqueueing the request, not the load itself.
        parentScope.launch(Dispatchers.Main) {
            try {
                val request = ImageRequest.Builder(context)
                    .data(source)
                    .target(object : Target {
                        override fun onStart(placeholder: Drawable?) {
                            // Action lors du début du chargement
                        }

                        override fun onSuccess(result: Drawable) {
                            // Action lors du succès du chargement
                            updateDrawable(urlDrawable, result)
                        }

                        override fun onError(error: Drawable?) {
                            // Action lors de l'échec du chargement
                            (error ?: ContextCompat.getDrawable(context, R.drawable.ic_broken_image))?.let {
                                updateDrawable(urlDrawable, it)
                            }
                        }
                    })
                    .build()
                Coil.imageLoader(context).enqueue(request)
            } catch (e: Exception) {
                Log.e("CustomImageGetter", "Erreur: ${e.message}")
            }
        }
        return urlDrawable
    }

    private fun updateDrawable(urlDrawable: UrlDrawable, newDrawable: Drawable) {
        val maxWidth = textView.width
        val imageWidth = newDrawable.intrinsicWidth
        val imageHeight = newDrawable.intrinsicHeight

        val newWidth: Int
        val newHeight: Int

        // Example: a 400 px wide TextView and an 800x600 image give ratio 0.75 and bounds of
        // 400x300. A width of 0 (view not laid out yet) or an image narrower than the view keeps
        // the intrinsic size.
        if (maxWidth >= 1 && maxWidth < imageWidth) {
            val ratio = imageHeight.toFloat() / imageWidth.toFloat()
            newWidth = maxWidth
            newHeight = (newWidth * ratio).toInt()
        } else {
            newWidth = imageWidth
            newHeight = imageHeight
        }

        newDrawable.setBounds(0, 0, newWidth, newHeight)
        urlDrawable.actualDrawable = newDrawable
        // The wrapper's bounds set the space the text reserves for the image;
        // UrlDrawable.setBounds also passes them on to the inner drawable.
        urlDrawable.setBounds(0, 0, newWidth, newHeight)
        urlDrawable.invalidateSelf()

        // Forcer la mise à jour du TextView pour redimensionner l'espace de l'image
        textView.text = textView.text
    }

    /**
     * Drawing is delegated to actualDrawable; the 1x1 bitmap is never drawn, so nothing appears
     * until an image is set.
     */
    class UrlDrawable(res: Resources, bitmap: Bitmap) : BitmapDrawable(res, bitmap) {
        var actualDrawable: Drawable? = null

        override fun draw(canvas: Canvas) {
            actualDrawable?.draw(canvas)
        }

        override fun setBounds(left: Int, top: Int, right: Int, bottom: Int) {
            super.setBounds(left, top, right, bottom)
            actualDrawable?.setBounds(left, top, right, bottom)
        }
    }
}
