/*
 * Callback that RCountdown calls once, when its timer finishes.
 */
package com.dravavan.christmas.joc1

interface RCountdownListener {
    fun timerElapsed()
}
