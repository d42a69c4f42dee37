package com.sybera.integritybytes.mobile.login

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.Scope
import com.google.android.gms.tasks.Task
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential
import com.google.api.client.util.ExponentialBackOff
import com.sybera.integritybytes.mobile.R

class GoogleAuthSignInActivity : AppCompatActivity(), DialogInterface.OnClickListener {

    private lateinit var progressBar: View
    private lateinit var statusText: TextView

    /**
     * A Google Sign In client for configuring, getting and revoking login.
     */
    private lateinit var googleSignInClient: GoogleSignInClient

    /**
     * A view model running the API request.
     */
    private lateinit var googleAuthSignInViewModel: GoogleAuthSignInViewModel

    private var googleSignInAccount: GoogleSignInAccount? = null

    /**
     * Google credentials.
     */
    private var googleCredential: GoogleAccountCredential? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.google_sheet_activity)
        progressBar = findViewById(R.id.progress)
        statusText = findViewById(R.id.status)

        // Configure sign-in to request the user's ID, email address, and basic profile. ID and
        // basic profile are included in DEFAULT_SIGN_IN.
        val builder = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)

        // requestScopes takes one Scope plus a vararg, so the first scope is passed alone and the
        // rest are spread after it. With the two scopes here, slice(1 until 2) spreads just the
        // drive scope. An empty scope array would throw here.
        val gso = builder
                .requestScopes(SCOPES_AS_SCOPE_OBJS[0], *SCOPES_AS_SCOPE_OBJS.slice(1 until SCOPES_AS_SCOPE_OBJS.size).toTypedArray())
                .requestEmail()
                .build()

        // Build a GoogleSignInClient with the options specified by gso.
        googleSignInClient = GoogleSignIn.getClient(this, gso)

        googleAuthSignInViewModel = ViewModelProviders.of(this).get(GoogleAuthSignInViewModel::class.java)
        // Only DONE ends the activity, and it reports RESULT_OK to the caller, unless no Google-Sheet
        // deck is stored: then the dialog asks OK or Logout. Any other state leaves the screen
        // unchanged.
        this.googleAuthSignInViewModel.loadingStateLiveData.observe(this, Observer {
            it?.let {
                when (it) {
                    LoadingState.LOADING -> progressBar.visibility = View.VISIBLE
                    LoadingState.DONE -> {
                        progressBar.visibility = View.INVISIBLE
                        if (googleAuthSignInViewModel.hasGoogleSheetDecks) {
                            setResult(Activity.RESULT_OK)
                            finish()
                        } else {
                            NoDeckAvailableDialog.createAndShowAlert(supportFragmentManager, this)
                        }
                    }
                    else -> {
                    }
                }
            }
        })
        this.googleAuthSignInViewModel.loadingTextLiveData.observe(this, Observer {
            statusText.text = it
        })
    }

    /**
     * Check whether the device currently has a network connection.
     *
     * @return true if the device has a network connection, false otherwise.
     */
    private val isDeviceOnline: Boolean
        get() {
            val connMgr = getSystemService(
                    Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            // activeNetworkInfo is null when there is no default network, which counts as offline.
            val networkInfo = connMgr.activeNetworkInfo
            return networkInfo != null && networkInfo.isConnected
        }

    /**
     * Check that Google Play services APK is installed and up to date.
     *
     * @return true if Google Play Services is available and up to
     * date on this device; false otherwise.
     */
    private val isGooglePlayServicesAvailable: Boolean
        get() = GoogleApiAvailability.getInstance()
                .isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS

    private fun signIn() {
        val signInIntent = googleSignInClient.signInIntent
        startActivityForResult(signInIntent, RC_SIGN_IN)
    }

    override fun onStart() {
        super.onStart()

        // Check for existing Google Sign In account, if the user is already signed in
        // the GoogleSignInAccount will be non-null.
        val googleSignInAccount = GoogleSignIn.getLastSignedInAccount(this)
        // hasPermissions is false for a null account, so a user who has never signed in, or lacks
        // either scope, is sent to the sign-in screen. This runs on every start, so it repeats
        // until both scopes are granted.
        if (GoogleSignIn.hasPermissions(googleSignInAccount, *SCOPES_AS_SCOPE_OBJS)) {
            updateUI(googleSignInAccount)
        } else {
            signIn()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            REQUEST_GOOGLE_PLAY_SERVICES -> {
                if (resultCode != Activity.RESULT_OK) {
                    // The activity stays open and only the status text changes, so the user must
                    // relaunch.
                    statusText.text = "This app requires Google Play Services. Please install " + "Google Play Services on your device and relaunch this app."
                } else if (googleCredential != null) {
                    // Without a signed-in account there is no request to run; onStart, which runs
                    // before this result, has already sent the user to sign in again.
                    getResultsFromApi()
                }
            }
            // A refused authorization is ignored, and no request is retried.
            REQUEST_AUTHORIZATION -> if (resultCode == Activity.RESULT_OK) {
                getResultsFromApi()
            }
        }
        // The sign-in result is checked outside the when block. RC_SIGN_IN (9001) is distinct from
        // the other two request codes, so at most one branch handles a result.
        if (requestCode == RC_SIGN_IN) {
            // The Task returned from this call is always completed, no need to attach
            // a listener.
            val task = GoogleSignIn.getSignedInAccountFromIntent(data)
            handleSignInResult(task)
        }
    }

    /**
     * Attempt to resolve a missing, out-of-date, invalid or disabled Google
     * Play Services installation via a user dialog, if possible.
     */
    private fun acquireGooglePlayServices() {
        val apiAvailability = GoogleApiAvailability.getInstance()
        val connectionStatusCode = apiAvailability.isGooglePlayServicesAvailable(this)
        if (apiAvailability.isUserResolvableError(connectionStatusCode)) {
            showGooglePlayServicesAvailabilityErrorDialog(connectionStatusCode)
        }
    }

    /**
     * Getting the best user facing name we can.
     *
     * @param googleSignInAccount The [GoogleSignInAccount] for the signed in user.
     * @return If we have a given name, we use it. If we have a displayname from
     * google, we use that. If we have an email address, we use it.
     * Anything else is User.
     */
    private fun getBestNameFromAccount(googleSignInAccount: GoogleSignInAccount): String {

        var bestName: String? = null
        if (!TextUtils.isEmpty(googleSignInAccount.givenName)) {
            bestName = googleSignInAccount.givenName
        } else if (!TextUtils.isEmpty(googleSignInAccount.displayName)) {
            bestName = googleSignInAccount.displayName
        } else if (!TextUtils.isEmpty(googleSignInAccount.email)) {
            bestName = googleSignInAccount.email
        }

        // A name that is literally the text "null" is treated as missing. For example, an empty
        // given name and display name with no email give "User".
        if (bestName == null || bestName == "null") {
            bestName = "User"
        }

        return bestName
    }

    /**
     * Display an error dialog showing that Google Play Services is missing
     * or out of date.
     *
     * @param connectionStatusCode code describing the presence (or lack of)
     * Google Play Services on this device.
     */
    fun showGooglePlayServicesAvailabilityErrorDialog(connectionStatusCode: Int) {
        val dialog = GoogleApiAvailability.getInstance().getErrorDialog(this, connectionStatusCode, REQUEST_GOOGLE_PLAY_SERVICES)
        dialog.show()
        // Cancelling the Play Services dialog closes this activity. Its repair button only dismisses
        // it, so the activity stays for the REQUEST_GOOGLE_PLAY_SERVICES result.
        dialog.setOnCancelListener { this@GoogleAuthSignInActivity.finish() }
    }

    private fun handleSignInResult(completedTask: Task<GoogleSignInAccount>) {
        Log.d(TAG, "handleSignInResult:" + completedTask.isSuccessful)
        try {
            val account = completedTask.getResult(ApiException::class.java)
            updateUI(account)
        } catch (e: ApiException) {
            // The ApiException status code indicates the detailed failure reason.
            // Please refer to the GoogleSignInStatusCodes class reference for more information.
            Log.w(TAG, "handleSignInResult:error", e)
            // If Play Services is usable, the failure is final and the activity closes. Otherwise
            // the user gets a chance to fix the installation.
            if (!isGooglePlayServicesAvailable) {
                acquireGooglePlayServices()
            } else {
                finish()
            }
            // This runs on both paths, so a failed sign-in always clears the stored account and
            // credential.
            updateUI(null)
        }
    }

    /**
     * Attempt to call the API, after verifying that all the preconditions are
     * satisfied. The preconditions are: Google Play Services installed, an
     * account was selected and the device currently has online access. If any
     * of the preconditions are not satisfied, the app will prompt the user as
     * appropriate.
     */
    private fun getResultsFromApi() {
        if (!isGooglePlayServicesAvailable) {
            acquireGooglePlayServices()
        } else if (!isDeviceOnline) {
            statusText.text = "No network connection available."
        } else {
            // requireNotNull throws if updateUI has not yet built a credential for a signed-in
            // account.
            googleAuthSignInViewModel.startRequest(requireNotNull(googleCredential))
        }
    }

    private fun updateUI(account: GoogleSignInAccount?) {
        googleSignInAccount = account
        if (account == null) {
            googleCredential = null
            statusText.text = "Status: Signed Out"
        } else {
            // A fresh credential is built for each account and given the same scopes that sign-in
            // requested. The account must be selected before getResultsFromApi, which passes this
            // credential to the view model.
            googleCredential = GoogleAccountCredential.usingOAuth2(applicationContext, SCOPES.toList())
                    .setBackOff(ExponentialBackOff())

            googleCredential?.selectedAccount = account.account
            statusText.text = "Status: Signed In with " + getBestNameFromAccount(account)
            getResultsFromApi()
        }
    }

    private fun logout() {
        // Access is revoked first, then the client signs out, and then the local account and
        // credential are cleared.
        googleSignInClient.revokeAccess()
        googleSignInClient.signOut()
        updateUI(null)
    }

    companion object {

        private val SCOPES = arrayOf("https://www.googleapis.com/auth/spreadsheets.readonly", "https://www.googleapis.com/auth/drive.readonly")

        /**
         * Each Scope is built from the URL at the same index in SCOPES.
         */
        val SCOPES_AS_SCOPE_OBJS = Array(SCOPES.size) { Scope(SCOPES[it]) }

        // For sign in
        private const val RC_SIGN_IN = 9001

        /**
         * Request code for authorization.
         */
        private const val REQUEST_AUTHORIZATION = 1001

        /**
         * Request code for google play services.
         */
        private const val REQUEST_GOOGLE_PLAY_SERVICES = 1002

        /**
         * A log tag.
         */
        private const val TAG = "GoogleAuthSignInAct"
    }

    /**
     * The onClick callback for the dialog, handling log out click events.
     *
     * @param dialog  The dialog that was acted upon.
     * @param which   The button that was pressed (DialogInterface.BUTTON_POSITIVE,
     * or DialogInterface.BUTTON_NEGATIVE).
     */
    override fun onClick(dialog: DialogInterface?, which: Int) {
        // The positive button only closes the activity, while the negative button logs out. Other
        // buttons do nothing.
        if (which == DialogInterface.BUTTON_POSITIVE) {
            this.finish()
        } else if (which == DialogInterface.BUTTON_NEGATIVE) {
            logout()
        }
    }
}
