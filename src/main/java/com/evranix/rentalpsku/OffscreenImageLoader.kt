/*
 * Downloads an image into the cache file, then shows it with Glide, or shows a contact-the-cashier
 * text if loading fails. Either step happens only while the given view is still the service's
 * current popup.
 */
package com.evranix.rentalpsku

import android.view.View
import android.widget.ImageView
import com.bumptech.glide.Glide
import java.io.File

class OffscreenImageLoader(
    private val service: TextDisplayService,
    private val imageUrl: String,
    private val cachedImg: File,
    private val view: View,
    private val imageView: ImageView
) {
    suspend fun run() {
        // Pakai jumlah retry default dari service
        val ok = service.downloadAndCacheImage(imageUrl, cachedImg)
        if (ok && service.popupView == view) {
            Glide.with(service).load(cachedImg).into(imageView)
        } else if (service.popupView == view) {
            service.showOffscreenText("Gambar tidak dapat dimuat\nHubungi kasir", true, view)
        }
    }
}
