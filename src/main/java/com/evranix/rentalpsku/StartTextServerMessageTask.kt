/*
 * Shows a long toast with the server address, reading the port from the shared IntRef when execute
 * runs rather than when the task is built.
 */
package com.evranix.rentalpsku

import android.widget.Toast
import kotlin.jvm.internal.Ref

internal class StartTextServerMessageTask(
    private val service: TextDisplayService,
    private val ipAddress: String,
    private val boundPort: Ref.IntRef
) {
    fun execute() {
        Toast.makeText(service, "Server running at $ipAddress:${boundPort.element}",
            Toast.LENGTH_LONG).show()
    }
}
