// Stand-in for Google Play services' GoogleSignInOptions (Play services can't run here): the scopes
// that sign-in asks for.
package com.google.android.gms.auth.api.signin

import com.google.android.gms.common.api.Scope

class GoogleSignInOptions private constructor(val scopes: List<Scope>) {

    class Builder(options: GoogleSignInOptions) {
        private val scopes = options.scopes.toMutableList()

        fun requestScopes(scope: Scope, vararg scopes: Scope) = apply {
            this.scopes += scope
            this.scopes += scopes
        }

        /** The stand-in's account always carries its e-mail address. */
        fun requestEmail() = this

        fun build() = GoogleSignInOptions(scopes)
    }

    companion object {
        @JvmField
        val DEFAULT_SIGN_IN = GoogleSignInOptions(emptyList())
    }
}
