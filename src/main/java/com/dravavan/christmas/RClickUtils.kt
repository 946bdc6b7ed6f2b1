/*
 * Rate-limits taps across the app by keeping one timestamp for the whole process and checking each
 * click against it.
 */
package com.dravavan.christmas

import android.os.SystemClock

object RClickUtils {
    /**
     * Starts at 0, so the first click passes for any gap up to the device's uptime; tests reset it
     * between runs.
     */
    internal var lastClickTime = 0L

    /**
     * True when at least ms milliseconds have passed since the last allowed click, which this one
     * then becomes.
     */
    fun allowClick(ms: Long): Boolean {
        val now = SystemClock.elapsedRealtime()
        // A click that is refused leaves the timestamp alone, so the gap is always measured from
        // the last accepted click.
        if (now - lastClickTime < ms) {
            return false
        }
        lastClickTime = now
        return true
    }
}
