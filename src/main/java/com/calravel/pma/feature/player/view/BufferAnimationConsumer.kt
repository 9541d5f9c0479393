/*
 * Advances a circular buffer-progress view once per received item, setting its progress to the
 * shared counter divided by count, then adding step to the counter.
 */
package com.calravel.pma.feature.player.view

import io.reactivex.rxjava3.functions.Consumer
import java.util.concurrent.atomic.AtomicInteger

/**
 *  Animation step of showBufferProgressAnimated
 */
internal class BufferAnimationConsumer<T> constructor(
    private val counter: AtomicInteger,
    private val step: Int,
    private val count: Int,
    private val fragment: PlayerControlFragment
) : Consumer<T> {

    override fun accept(t: T) {
        // Throws ClassCastException when the item is not a Number; the converted value is
        // otherwise unused.
        accept((t as Number).toLong())
    }

    fun accept(l: Long) {
        // getAndAdd returns the value before adding, so with counter 0, step 5 and count 100,
        // progress goes 0.0, 0.05, 0.1.
        val flValue = counter.getAndAdd(step).toFloat() / count.toFloat()
        fragment.expanded.holoCircularBufferProgress.progress = flValue
    }
}
