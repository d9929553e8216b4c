/*
 * Listens for the image-updated broadcast, then logs and toasts the image URL it carries.
 * Broadcasts with any other action are ignored, and nothing is stored.
 */
package com.evranix.rentalpsku

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import android.widget.Toast

class ImageUpdateReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        if (intent?.action == "com.evranix.rentalpsku.IMAGE_UPDATED") {
            // If the extra is missing this is null, and the log and toast then show the word null.
            val imageUrl = intent.getStringExtra("image_url")
            Log.d("MainActivity", "Image update received: $imageUrl")
            Toast.makeText(context, "Image received: $imageUrl", Toast.LENGTH_SHORT).show()
        }
    }
}
