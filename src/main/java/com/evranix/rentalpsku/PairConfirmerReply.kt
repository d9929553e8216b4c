/*
 * Wraps a Boolean callback behind a done flag. Replies that share one flag forward only the first
 * answer among them.
 */
package com.evranix.rentalpsku

import kotlin.jvm.internal.Ref

// Forwards only the first answer; later calls are ignored.
internal class PairConfirmerReply(
    private val done:   Ref.BooleanRef,
    private val answer: (Boolean) -> Unit
) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        if (done.element) return
        done.element = true
        answer(value)
    }
}
