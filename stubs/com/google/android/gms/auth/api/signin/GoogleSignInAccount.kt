// Stand-in for Google Play services' GoogleSignInAccount (Play services can't run here): the
// signed-in account and the scopes granted to it.
package com.google.android.gms.auth.api.signin

import android.accounts.Account
import com.google.android.gms.common.api.Scope

class GoogleSignInAccount(val email: String, val displayName: String?, val grantedScopes: Set<Scope>) {

    val givenName: String?
        get() = displayName?.substringBefore(' ')

    val account: Account
        get() = Account(email, "com.google")
}
