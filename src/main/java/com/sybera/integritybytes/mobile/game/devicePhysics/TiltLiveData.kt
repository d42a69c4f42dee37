/*
 * Turns SensorRollLiveData rolls into TiltState values by degree range. The class publishes only
 * known states, so the last known tilt stays through UNKNOWN rolls. getTiltLiveData instead maps a
 * new roll source directly and also emits UNKNOWN.
 */
package com.sybera.integritybytes.mobile.game.devicePhysics

import android.content.Context

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.Transformations

class TiltLiveData(context: Context) : MediatorLiveData<TiltState>() {
    companion object {
        fun convertRollDegreeToTiltState(roll: Int): TiltState {
            // The ranges do not overlap. For example, roll -90 gives FOREHEAD, 0 gives PASS, 170
            // or -170 gives CORRECT, and 60 gives UNKNOWN.
            return when (roll) {
                in -120..-73 -> TiltState.FOREHEAD
                in -20..35 -> TiltState.PASS
                in -180..-160 -> TiltState.CORRECT
                in 145..180 -> TiltState.CORRECT
                else -> TiltState.UNKNOWN
            }
        }

        fun getTiltLiveData(context: Context): LiveData<TiltState> {
            return Transformations.map(SensorRollLiveData(context)) {
                convertRollDegreeToTiltState(it)
            }
        }
    }

    private val sensorRollLiveData = SensorRollLiveData(context)

    init {
        this.addSource(sensorRollLiveData, object : Observer<Int> {
            override fun onChanged(value: Int?) {
                when (value) {
                    null -> return
                    else -> {
                        val nextState = convertRollDegreeToTiltState(value)
                        if (nextState != TiltState.UNKNOWN) {
                            setValue(nextState)
                        }
                    }
                }
            }
        })
    }
}
