// Stand-in for google-api-client-android's GoogleAccountCredential, whose real version gets its
// OAuth token from Google Play services (which can't run here). It initializes each Drive and Sheets
// request with a bearer token for the selected account; with no account, the request goes without.
package com.google.api.client.googleapis.extensions.android.gms.auth

import android.accounts.Account
import android.content.Context
import com.google.api.client.http.HttpRequest
import com.google.api.client.http.HttpRequestInitializer
import com.google.api.client.util.BackOff

class GoogleAccountCredential private constructor() : HttpRequestInitializer {

    var selectedAccount: Account? = null

    fun setBackOff(backOff: BackOff) = this

    override fun initialize(request: HttpRequest) {
        selectedAccount?.let { request.headers.authorization = "Bearer ${it.name}" }
    }

    companion object {
        @JvmStatic
        fun usingOAuth2(context: Context, scopes: Collection<String>) = GoogleAccountCredential()
    }
}
