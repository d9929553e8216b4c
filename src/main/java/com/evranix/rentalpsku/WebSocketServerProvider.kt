/*
 * Returns the service's current text server on each call; the result may be null.
 */
package com.evranix.rentalpsku

internal class WebSocketServerProvider(
    private val service: TextDisplayService
) : () -> TextServer? {
    override fun invoke(): TextServer? = service.textServer
}
