// Stand-in for Google Play services' Task (Play services can't run here): an already completed
// result or failure.
package com.google.android.gms.tasks

class Task<T>(private val result: T?, private val exception: Exception?) {

    val isSuccessful: Boolean
        get() = exception == null

    fun <X : Throwable> getResult(exceptionType: Class<X>): T {
        exception?.let { throw it }
        return result!!
    }
}
