/*
 * Prepares the app on first start. On an IO coroutine it checks the local deck table and, if it is
 * empty, parses the bundled decks JSON and inserts each deck with its phrases. It reports progress
 * through LiveData as UNINITIALIZED, then LOADING, then DONE. It waits out any remaining time so
 * that DONE comes no sooner than two seconds after loading began. Because the work runs in
 * viewModelScope, it is cancelled when the view model is cleared.
 */
package com.sybera.integritybytes.mobile.login

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope

import com.google.gson.GsonBuilder
import com.sybera.integritybytes.mobile.App
import com.sybera.integritybytes.mobile.db.AppDatabase
import com.sybera.integritybytes.mobile.models.Deck
import com.sybera.integritybytes.mobile.models.DecksJSON

import java.lang.System.currentTimeMillis
import java.nio.charset.Charset

import kotlin.math.max

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Class to encapsulate data that should live beyond
 * (i.e. through screen rotations) the lifetime
 * of the SplashActivity.
 *
 */
class SplashViewModel(application: Application) : AndroidViewModel(application) {

    var decks: List<Deck> ?= null
        private set

    /**
     * Only this class writes the state, and observers get the read-only LiveData below.
     */
    private val mutableLoadingState: MutableLiveData<LoadingState> = MutableLiveData()

    val loadingStateLiveData: LiveData<LoadingState>
        get() = mutableLoadingState

    init {
        // setValue is allowed here on the creating thread, but the IO coroutine below must use
        // postValue, because setValue is only allowed on the main thread.
        mutableLoadingState.value = LoadingState.UNINITIALIZED

        viewModelScope.launch(Dispatchers.IO) {
            mutableLoadingState.postValue(LoadingState.LOADING)
            val startTime = currentTimeMillis()

            val appDatabase = AppDatabase.getAppDatabase(getApplication())
            val deckDao = appDatabase.deckDao()
            // An empty list means nothing has been seeded yet, and that is the only case that
            // triggers the asset import.
            val deckLocalData: List<Deck> = deckDao.getDecks()

            // If there are no local decks yet, first copy all data locally
            if (deckLocalData.isEmpty()) {
                val jsonString: String = loadJSONFromAsset("decks.json")
                val gson = GsonBuilder().create()
                val decksJSON = gson.fromJson(jsonString, DecksJSON::class.java)
                val decks = decksJSON.toDecks()
                for (deck in decks) {
                    // Each deck is written together with its phrases, using one DAO call per deck.
                    deckDao.insertDeckWithPhrases(deck)
                }
            }
            /* Calculate any leftover time so the splash screen
               is shown for at least two seconds.
             */
            val timeToDisplaySplash = max(2000L - (currentTimeMillis() - startTime), 0L)

            delay(timeToDisplaySplash)
            mutableLoadingState.postValue(LoadingState.DONE)
        }
    }

    /**
     * Reads the asset with a single read into a buffer sized by available(), then decodes it with
     * the platform's default charset.
     */
    private fun loadJSONFromAsset(filename: String): String {
        val inputStream = getApplication<App>().assets.open(filename)
        val size = inputStream.available()
        val buffer = ByteArray(size)
        inputStream.read(buffer)
        inputStream.close()
        return String(buffer, Charset.defaultCharset())
    }
}
