/*
 * Puts the given address text into the activity's IP label, unchanged; call it on the main thread.
 */
package com.evranix.rentalpsku

internal fun MainActivity.showIpAddress(ipAddress: String) {
    ipAddressText.text = ipAddress
}
