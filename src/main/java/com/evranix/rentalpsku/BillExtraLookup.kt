/*
 * Maps a key to the intent extra's string form, or null when absent.
 */
package com.evranix.rentalpsku

import android.content.Intent

// Lookup extras dari Bill Intent
class BillExtraLookup(private val intent: Intent) : (String) -> String? {
    override fun invoke(key: String) = intent.extras?.get(key)?.toString()
}
