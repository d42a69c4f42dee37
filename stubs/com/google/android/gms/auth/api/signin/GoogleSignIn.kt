// Stand-in for Google Play services' GoogleSignIn (Play services can't run here). The signed-in
// account and its granted scopes are kept in the app's preferences until sign-out or revoke.
package com.google.android.gms.auth.api.signin

import android.accounts.AccountManager
import android.content.Context
import android.content.Intent
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.Scope
import com.google.android.gms.tasks.Task

object GoogleSignIn {
    const val ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN"
    const val EXTRA_DISPLAY_NAME = "displayName"
    private const val SIGN_IN_FAILED = 12500
    private const val EMAIL = "email"
    private const val SCOPES = "scopes"

    internal var requestingClient: GoogleSignInClient? = null

    @JvmStatic
    fun getClient(context: Context, options: GoogleSignInOptions) =
        GoogleSignInClient(context.applicationContext, options)

    @JvmStatic
    fun getLastSignedInAccount(context: Context): GoogleSignInAccount? {
        val preferences = preferences(context)
        val email = preferences.getString(EMAIL, null) ?: return null
        val scopes = preferences.getStringSet(SCOPES, emptySet())!!.map { Scope(it) }.toSet()
        return GoogleSignInAccount(email, preferences.getString(EXTRA_DISPLAY_NAME, null), scopes)
    }

    @JvmStatic
    fun hasPermissions(account: GoogleSignInAccount?, vararg scopes: Scope) =
        account != null && account.grantedScopes.containsAll(scopes.asList())

    @JvmStatic
    fun getSignedInAccountFromIntent(data: Intent?): Task<GoogleSignInAccount> {
        // Unlike Play services, which reads the result from the intent alone, this stub fails
        // unless some client's signInIntent was read first. It takes the account name from
        // AccountManager.KEY_ACCOUNT_NAME.
        val client = requestingClient
        val email = data?.getStringExtra(AccountManager.KEY_ACCOUNT_NAME)
        if (client == null || email == null) {
            return Task(null, ApiException(SIGN_IN_FAILED))
        }
        preferences(client.context).edit()
            .putString(EMAIL, email)
            .putString(EXTRA_DISPLAY_NAME, data.getStringExtra(EXTRA_DISPLAY_NAME))
            .putStringSet(SCOPES, client.options.scopes.map { it.scopeUri }.toSet())
            .apply()
        return Task(getLastSignedInAccount(client.context), null)
    }

    internal fun preferences(context: Context) =
        context.getSharedPreferences("google_sign_in", Context.MODE_PRIVATE)
}
