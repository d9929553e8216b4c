/*
 * Downloads the welcome background into its cache file and, if that worked and a popup is still on
 * screen, loads the cached file into the splash background with Glide, using the default gaming
 * background as placeholder and error image.
 */
package com.evranix.rentalpsku

import android.widget.ImageView
import com.bumptech.glide.Glide
import java.io.File

internal class WelcomeBackgroundTask(
    private val service: TextDisplayService,
    private val data: WelcomeData,
    private val cachedBg: File,
    private val splashBgImage: ImageView
) {
    suspend fun execute() {
        val ok = service.downloadAndCacheImage(data.bgImageUrl, cachedBg)
        if (ok && service.popupView != null) {
            Glide.with(service).load(cachedBg).placeholder(R.drawable.gaming_bg_tv)
                .error(R.drawable.gaming_bg_tv).into(splashBgImage)
        }
    }
}
