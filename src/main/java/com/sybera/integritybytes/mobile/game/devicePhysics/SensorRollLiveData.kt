/*
 * Publishes the device's roll in whole degrees as LiveData, combining accelerometer and
 * magnetometer readings. Listeners are registered only while the LiveData has active observers.
 * Each event stores the latest reading for its sensor, and once both are present they become a
 * rotation matrix and then an orientation whose roll becomes the value.
 */
package com.sybera.integritybytes.mobile.game.devicePhysics

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.util.Log

import androidx.lifecycle.LiveData

class SensorRollLiveData(context: Context) : LiveData<Int>(), SensorEventListener {
    private var sensorManager: SensorManager? = null
    private var accelerometer: Sensor? = null
    private var magnetometer: Sensor? = null
    /**
     * Latest reading per sensor; both stay null until that sensor reports, and no roll is produced
     * before both are set.
     */
    private var gravity: FloatArray? = null
    private var geomagnetic: FloatArray? = null

    companion object {
        private const val TAG = "SensorRollLiveData"
    }

    init {
        val sensorManager =
            context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
        if (accelerometer == null) {
            Log.d(TAG, "accelerometer is null")
        }
        magnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD)
        if (magnetometer == null) {
            Log.d(TAG, "magnetometer is null")
        }
        this.sensorManager = sensorManager
    }

    override fun onActive() {
        super.onActive()
        // A missing sensor is null here, and without both sensors reporting, no roll is ever
        // computed.
        sensorManager?.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_UI)
        sensorManager?.registerListener(this, magnetometer, SensorManager.SENSOR_DELAY_UI)
    }

    override fun onInactive() {
        super.onInactive()
        sensorManager?.unregisterListener(this)
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {
        // Do nothing
    }

    override fun onSensorChanged(event: SensorEvent) {
        if (event.values == null) {
            Log.w(TAG, "event.values is null")
            return
        }
        when (event.sensor.type) {
            Sensor.TYPE_ACCELEROMETER -> gravity = event.values
            Sensor.TYPE_MAGNETIC_FIELD -> geomagnetic = event.values
            else -> {
                Log.w(TAG, "Unknown sensor type " + event.sensor.type)
                return
            }
        }
        val gravity = this.gravity
        if (gravity == null) {
            Log.w(TAG, "gravity is null")
            return
        }
        val geomagnetic = this.geomagnetic
        if (geomagnetic == null) {
            Log.w(TAG, "geomagnetic is null")
            return
        }
        // gravity and geomagnetic matrices are non-null
        val R = FloatArray(9)
        // getRotationMatrix returns false when the readings cannot give a matrix, for example in
        // free fall, and no value is set then.
        if (!SensorManager.getRotationMatrix(
                R,
                null,
                gravity,
                geomagnetic
            )
        ) {
            Log.w(TAG, "getRotationMatrix() failed")
            return
        }
        // getOrientation fills azimuth, pitch and roll in radians at indices 0 to 2.
        val orientation = FloatArray(9)
        SensorManager.getOrientation(R, orientation)
        // Roll is converted to degrees and rounded, so 1.5708 radians becomes 90; values fall
        // within about -180 to 180.
        value = Math.round(Math.toDegrees(orientation[2].toDouble())).toInt()
    }
}
