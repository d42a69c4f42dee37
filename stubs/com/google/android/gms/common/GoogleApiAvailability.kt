// Stand-in for Google Play services' GoogleApiAvailability (Play services can't run here): the
// sign-in stand-in is always there, so it answers SUCCESS.
package com.google.android.gms.common

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.Context

class GoogleApiAvailability private constructor() {

    fun isGooglePlayServicesAvailable(context: Context) = ConnectionResult.SUCCESS

    fun isUserResolvableError(errorCode: Int) = errorCode != ConnectionResult.SUCCESS

    fun getErrorDialog(activity: Activity, errorCode: Int, requestCode: Int): Dialog =
        AlertDialog.Builder(activity).setMessage("Google Play services error $errorCode").create()

    companion object {
        private val INSTANCE = GoogleApiAvailability()

        @JvmStatic
        fun getInstance() = INSTANCE
    }
}
