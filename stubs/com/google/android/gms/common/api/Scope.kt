// Stand-in for Google Play services' Scope (Play services can't run here): an OAuth scope asked for
// at sign-in.
package com.google.android.gms.common.api

data class Scope(val scopeUri: String)
