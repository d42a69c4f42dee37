// Stand-in for Google Play services' GoogleSignInClient (Play services can't run here). Its sign-in
// intent is answered by whoever plays the sign-in screen (a test or a run): an answer that names an
// account (AccountManager.KEY_ACCOUNT_NAME, optionally GoogleSignIn.EXTRA_DISPLAY_NAME) signs in with
// the scopes this client asked for.
package com.google.android.gms.auth.api.signin

import android.content.Context
import android.content.Intent

class GoogleSignInClient internal constructor(
    internal val context: Context,
    internal val options: GoogleSignInOptions
) {

    val signInIntent: Intent
        get() {
            GoogleSignIn.requestingClient = this
            return Intent(GoogleSignIn.ACTION_SIGN_IN)
        }

    fun revokeAccess() = signOut()

    fun signOut() {
        GoogleSignIn.preferences(context).edit().clear().apply()
    }
}
