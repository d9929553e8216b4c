/*
 * Supplies the port to report: the application's first listening port, or the port held in the
 * shared IntRef when that list is empty.
 */
package com.evranix.rentalpsku

import kotlin.jvm.internal.Ref

internal class BoundPortResolver(
    private val boundPort: Ref.IntRef
) : () -> Int {
    override fun invoke(): Int = TvServerApplication.listeningPorts.firstOrNull() ?: boundPort.element
}
