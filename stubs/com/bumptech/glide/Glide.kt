// Stand-in for Glide (an AAR that needs a dozen more androidx AARs): the calls the app makes,
// decoding a local image file into an ImageView at once, with no caching.
package com.bumptech.glide

import android.content.Context
import android.graphics.BitmapFactory
import android.widget.ImageView
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.signature.ObjectKey
import java.io.File

object Glide {
    @JvmStatic
    fun with(context: Context): RequestManager = RequestManager(context)
}

class RequestManager internal constructor(private val context: Context) {
    fun load(file: File): RequestBuilder = RequestBuilder(context, file)
}

class RequestBuilder internal constructor(private val context: Context, private val file: File) {
    private var placeholderId = 0
    private var errorId = 0

    fun signature(key: ObjectKey): RequestBuilder = this
    fun diskCacheStrategy(strategy: DiskCacheStrategy): RequestBuilder = this
    fun placeholder(resId: Int): RequestBuilder = apply { placeholderId = resId }
    fun error(resId: Int): RequestBuilder = apply { errorId = resId }

    fun into(view: ImageView) {
        if (placeholderId != 0) view.setImageResource(placeholderId)
        val bitmap = if (file.isFile) BitmapFactory.decodeFile(file.path) else null
        when {
            bitmap != null -> view.setImageBitmap(bitmap)
            errorId != 0 -> view.setImageResource(errorId)
        }
    }
}
