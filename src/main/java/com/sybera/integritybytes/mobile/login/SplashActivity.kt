/*
 * Holds the splash screen until SplashViewModel reports DONE, then closes itself and opens the
 * deck picker. It watches the view model's loading state through LiveData tied to this activity's
 * lifecycle, and it ignores every other state. It also acts as a coroutine scope on the main
 * dispatcher, backed by its own job.
 */
package com.sybera.integritybytes.mobile.login

import android.content.Intent
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import com.sybera.integritybytes.mobile.game.ui.DeckPickerActivity

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job

class SplashActivity : AppCompatActivity(), CoroutineScope {

    /**
     * This is the parent job for coroutines started in this scope, and the coroutine context pairs
     * it with the main dispatcher.
     */
    private val job: CompletableJob = Job()

    override val coroutineContext: CoroutineContext
        get() = job + Dispatchers.Main

    private var mSplashViewModel: SplashViewModel? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // ViewModelProviders keeps the same view model across rotation, so the database seeding in
        // its init runs only once.
        mSplashViewModel = ViewModelProviders.of(this).get(SplashViewModel::class.java)
        mSplashViewModel!!.loadingStateLiveData.observe(this, Observer {loadingState ->
            loadingState?.let {
                when (it) {
                    LoadingState.DONE -> {
                        // Finishing first keeps the splash out of the back stack, so pressing back
                        // in the deck picker does not return here.
                        finish()
                        startActivity(Intent(this@SplashActivity, DeckPickerActivity::class.java))
                    }
                    else -> {
                        // Carry on
                    }
                }
            }
        })
    }

    companion object {
        private const val TAG = "SplashActivity"
    }

}
