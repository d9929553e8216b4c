/*
 * Coroutine step that ends the countdown when asked or when the locked flag is set, then passes
 * the text to the TextServer's display callback.
 */
package com.evranix.rentalpsku

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.CoroutineScope

internal class ShowTextAction(
    private val endsCountdown: Boolean,
    private val locked: Ref.BooleanRef,
    private val server: TextServer,
    private val text: String,
    private val shownBill: Ref.ObjectRef<RentalBill?>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        if (endsCountdown || locked.element) {
            server.endCountdown()
        }
        // The Refs are read when the coroutine runs, not when the action is built.
        server.textDisplayCallback(text, locked.element, shownBill.element)
    }
}
