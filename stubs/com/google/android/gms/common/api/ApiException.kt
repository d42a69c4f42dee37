// Stand-in for Google Play services' ApiException (Play services can't run here): a failed call,
// such as a sign-in answered without an account.
package com.google.android.gms.common.api

class ApiException(val statusCode: Int) : Exception("Google API call failed with status $statusCode")
