/*
 * Stores the running Application in INST during onCreate; reading INST before that throws.
 */
package com.sybera.integritybytes.mobile

import android.app.Application

class App : Application() {
    companion object {
        lateinit var INST: App
            private set
    }

    override fun onCreate() {
        super.onCreate()
        INST = this
    }
}
