/*
 * Counts a CountDownTimer down from initialTime and writes the time left into the text view on
 * each tick and at the end. Only the final onFinish reaches the listener, and stop() cancels the
 * timer so that call never happens.
 */
package com.dravavan.christmas.joc1

import android.content.Context
import android.os.CountDownTimer
import android.util.AttributeSet

import androidx.appcompat.widget.AppCompatTextView

/**
 * Shows the time left as m:ss while it counts down from initialTime (in milliseconds), and tells
 * its listener once when the time runs out.
 */
class RCountdown(context: Context, attrs: AttributeSet): AppCompatTextView(context, attrs) {
    var initialTime = 0L

    private var listener: RCountdownListener? = null
    private var timer: CountDownTimer? = null

    fun setListener(listener: RCountdownListener?) {
        this.listener = listener
    }

    fun start() {
        // Cancels any running timer first, so calling start twice never leaves two timers writing
        // the text or calling the listener.
        stop()
        // initialTime must be set before start(); with 120000 this ticks about once a second for
        // two minutes.
        timer = object : CountDownTimer(initialTime, 1000L) {
            override fun onTick(millisUntilFinished: Long) {
                showTime(millisUntilFinished)
            }

            // Shows 0:00 before the listener runs, so a time-up dialog opens over a finished
            // clock.
            override fun onFinish() {
                showTime(0L)
                listener?.timerElapsed()
            }
        }.start()
    }

    fun stop() {
        timer?.cancel()
        timer = null
    }

    private fun showTime(millis: Long) {
        // Rounded up, so a round starts on 2:00 and shows 0:00 only when the time is up.
        val seconds = (millis + 999L) / 1000L
        text = String.format("%d:%02d", seconds / 60, seconds % 60)
    }
}
