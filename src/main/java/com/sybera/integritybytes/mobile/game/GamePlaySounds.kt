/*
 * Keeps one SoundPool that preloads five game sound effects when constructed and plays each on
 * demand at full volume, once, at normal speed. Callers build one instance from a Context, call
 * the play methods as game events happen, and call release when done; the pool must not be used
 * after that.
 */
package com.sybera.integritybytes.mobile.game

import android.content.Context
import android.media.AudioAttributes
import android.media.SoundPool

import com.sybera.integritybytes.mobile.R

class GamePlaySounds(context: Context) {

    private val soundPool: SoundPool =
        SoundPool.Builder()
            .setMaxStreams(3)
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_GAME)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build()
            )
            .build()

    /**
     * Loading is asynchronous, so a play call made before a sound finishes loading may be silent.
     */
    private val correctSoundByteId: Int = soundPool.load(context, R.raw.correct, 0)
    private val passSoundByteId: Int = soundPool.load(context, R.raw.pass, 0)
    private val beginningCountdownSoundByteId: Int = soundPool.load(context, R.raw.countdown, 0)
    private val endingCountdownSoundByteId: Int = soundPool.load(context, R.raw.ending_countdown, 0)
    private val gameOverSoundByteId: Int = soundPool.load(context, R.raw.game_over, 0)

    fun playCorrectSound() {
        // The arguments are left and right volume 1, priority 0, loop 0 (play once) and rate 1
        // (normal speed); every play method here uses the same values.
        soundPool.play(correctSoundByteId, 1f, 1f, 0, 0, 1f)
    }

    fun playPassSound() {
        soundPool.play(passSoundByteId, 1f, 1f, 0, 0, 1f)
    }

    fun playStartCountdownSound() {
        soundPool.play(beginningCountdownSoundByteId, 1f, 1f, 0, 0, 1f)
    }

    fun playEndCountdownSound() {
        soundPool.play(endingCountdownSoundByteId, 1f, 1f, 0, 0, 1f)
    }

    fun playGameOverSound() {
        soundPool.play(gameOverSoundByteId, 1f, 1f, 0, 0, 1f)
    }

    fun release() {
        soundPool.release()
    }
}
