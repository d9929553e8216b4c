/*
 * Downloads the welcome logo into its cache file and, only if that worked, a popup is still
 * showing and the logo view is visible, loads the cached file into it with Glide and starts the
 * splash logo animation.
 */
package com.evranix.rentalpsku

import android.view.View
import android.widget.ImageView
import com.bumptech.glide.Glide
import java.io.File

internal class WelcomeLogoTask(
    private val service: TextDisplayService,
    private val data: WelcomeData,
    private val cachedLogo: File,
    private val splashLogo: ImageView
) {
    suspend fun execute() {
        val ok = service.downloadAndCacheImage(data.imageUrl, cachedLogo)
        if (ok && service.popupView != null && splashLogo.visibility == View.VISIBLE) {
            Glide.with(service).load(cachedLogo).into(splashLogo)
            service.setupSplashLogoAnimation(splashLogo)
        }
    }
}
