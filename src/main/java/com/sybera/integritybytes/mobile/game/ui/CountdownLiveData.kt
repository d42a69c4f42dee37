package com.sybera.integritybytes.mobile.game.ui

import android.os.Handler

import androidx.lifecycle.LiveData

/**
 * Emits the seconds left, one tick per second, from duration down to 0. Handler() binds to the
 * creating thread's Looper, so build this on the main thread.
 */
class CountdownLiveData(duration: Int) : LiveData<Int>() {


    /**
     * Runnable responsible for the mechanics of the countdown
     *
     */
    inner class CountdownRunnable(private val duration: Int) : Runnable {

        private var remainingTime = 0
        private val handler = Handler()
        var hasStarted = false
            private set

        fun start() {
            remainingTime = duration
            value = remainingTime
            hasStarted = true
            handler.postDelayed(this, 1000)
        }

        fun pause() {
            //android house of cards...this runnable may be posted
            // many frames from now
            //if we allow the value to be posted the next time this runnable never runs.
            handler.removeCallbacks(this)
        }

        /**
         * Waits a full second, so any part of a second that passed before the pause is dropped. An
         * ended countdown stays at 0.
         */
        fun resume() {
            if (remainingTime > 0) handler.postDelayed(this, 1000)
        }

        fun stop() {
            //android house of cards...this runnable may be posted
            // many frames from now
            //if we allow the value to be posted the next time this runnable never runs.
            handler.removeCallbacks(this)
            remainingTime = duration
        }


        override fun run() {

            // With duration 3, ticks emit 2, 1 and 0 at one, two and three seconds.
            remainingTime--

            //no further post on the last tick
            if (remainingTime > 0) {
                handler.postDelayed(this, 1000)
            }

            value = remainingTime
        }

    }


    private val countdownRunnable =
        CountdownRunnable(duration)

    override fun onInactive() {
        super.onInactive()
        countdownRunnable.pause()
    }

    override fun onActive() {
        super.onActive()
        // Resumes only after start(), so an observer arriving first does not begin the countdown.
        if (countdownRunnable.hasStarted) {
            countdownRunnable.resume()
        }
    }

    fun start() {
        countdownRunnable.start()
    }
}
