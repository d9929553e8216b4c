/*
 * Returns the first port the application is listening on, or the service's first configured server
 * port when none is listening.
 */
package com.evranix.rentalpsku

internal class WebSocketPortResolver(
    private val service: TextDisplayService
) : () -> Int {
    override fun invoke(): Int = TvServerApplication.listeningPorts.firstOrNull() ?: service.SERVER_PORTS.first()
}
