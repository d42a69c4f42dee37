/*
 * Downloads phrase decks from Google spreadsheets into the local Room database and reports
 * progress through two LiveData streams. startRequest launches a coroutine that calls
 * getGameDecks, then insertGameDecksToDatabase, then rereads every stored deck to set
 * hasGoogleSheetDecks. getGameDecks builds Drive and Sheets clients from the credential and asks
 * Drive only for spreadsheets changed since the newest stored sheet deck. It then reads column A
 * of each one and deletes stored copies of the listed sheets before returning the new decks, so
 * the insert step must follow it.
 */
package com.sybera.integritybytes.mobile.login

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.google.api.client.extensions.android.http.AndroidHttp
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential
import com.google.api.client.json.jackson2.JacksonFactory
import com.google.api.services.drive.Drive
import com.google.api.services.sheets.v4.Sheets
import com.sybera.integritybytes.mobile.App
import com.sybera.integritybytes.mobile.db.AppDatabase
import com.sybera.integritybytes.mobile.models.Deck
import com.sybera.integritybytes.mobile.models.DeckOrigin
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

class GoogleAuthSignInViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Its time zone is set to UTC right before each use in getGameDecks, so the Z pattern gives
     * the offset +0000 in the Drive query.
     */
    private val googleSheetDateFormat =
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.getDefault())

    private val _loadingTextLiveData = MutableLiveData<String>()
    val loadingTextLiveData: LiveData<String> get() = _loadingTextLiveData

    private val _loadingStateLiveData = MutableLiveData<LoadingState>()
    val loadingStateLiveData: LiveData<LoadingState> get() = _loadingStateLiveData

    companion object {
        const val SHEET_KEYWORD_NAME = "60"
        const val PHRASE_SHEET_RANGE = "A:A"
        // Points the Drive and Sheets clients at another server; unset means Google's own.
        const val ROOT_URL_PROPERTY = "googleapis.rootUrl"
    }

    /**
     * Set only after a successful request, and it counts every stored sheet deck, including ones
     * saved by earlier requests.
     */
    var hasGoogleSheetDecks = false
        private set

    init {
        _loadingStateLiveData.value = LoadingState.UNINITIALIZED
    }

    fun startRequest(credential: GoogleAccountCredential) {
        Log.d("RRC", "start: ${System.currentTimeMillis()}")
        // viewModelScope runs on the main thread, so the LiveData values here may be set directly
        // until withContext moves work elsewhere.
        viewModelScope.launch {
            _loadingStateLiveData.value = LoadingState.LOADING
            _loadingTextLiveData.value = "Searching for Decks..."

            Log.d("RRC", " preq: ${System.currentTimeMillis()}")
            try {
                val gameDecks = getGameDecks(credential)
                // The insert runs only after getGameDecks has deleted the stale copies, so a
                // refreshed sheet ends up stored once.
                insertGameDecksToDatabase(gameDecks)
            } catch (e: IOException) {
                // A network or authorization failure ends the request with a message; the state
                // stays LOADING, so the screen stays open.
                _loadingTextLiveData.value = "Unable to load decks: ${e.message}"
                return@launch
            }
            // The database is read again after the insert, so the flag below also sees decks that
            // were already stored and not downloaded this time.
            val gameDecksFromDb = withContext(Dispatchers.IO) {
                val roomDb = AppDatabase.getAppDatabase(App.INST)
                val deckDao = roomDb.deckDao()
                deckDao.getDecks()
            }
            hasGoogleSheetDecks = gameDecksFromDb.any { it.deckOrigin == DeckOrigin.GOOGLE_SHEET }
            Log.d("RRC", " ereq: ${System.currentTimeMillis()}")
            // postValue delivers DONE later on the main thread, so observers may see "Decks
            // Loaded!" before the state changes.
            _loadingStateLiveData.postValue(LoadingState.DONE)
            _loadingTextLiveData.value = "Decks Loaded!"
        }
        // This usually logs once the coroutine first suspends, because viewModelScope starts the
        // body at once on the main thread.
        Log.d("RRC", "after: ${System.currentTimeMillis()}")
    }

    private fun getDeck(
        googleSheetsService: Sheets,
        sheetId: String
    ): List<String> {
        // A blocking network call, so callers must be off the main thread; getGameDecks runs it on
        // the IO dispatcher.
        val response = googleSheetsService.spreadsheets().values().get(sheetId, PHRASE_SHEET_RANGE)
            .execute()
        val values = response.getValues()
        return mutableListOf<String>().apply {
            // Only the first cell of each row is kept; a blank cell gives an empty row, which is
            // skipped. A null value list gives an empty deck.
            values?.forEach { row: MutableList<Any> ->
                row.firstOrNull()?.let { add(it.toString()) }
            }
        }
    }

    /**
     * The query needs all three conditions. The time clause, when present, starts with "and" so it
     * fits between the other two. Fields limit the reply to the id, name and modified time that
     * getGameDecks reads.
     */
    private fun getPhraseFiles(googleDriveService: Drive, modifiedTimeQueryParameter: String) =
        googleDriveService.files().list()
            .setQ("name contains '$SHEET_KEYWORD_NAME' $modifiedTimeQueryParameter and mimeType = 'application/vnd.google-apps.spreadsheet'")
            .setFields("files(id, name, modifiedTime)")
            .execute()

    suspend fun insertGameDecksToDatabase(decks: List<Deck>) {
        // Decks are inserted one at a time in list order on the IO dispatcher; an empty list
        // writes nothing.
        withContext(Dispatchers.IO) {
            val roomDb = AppDatabase.getAppDatabase(App.INST)
            val deckDao = roomDb.deckDao()

            for (deck in decks) {
                deckDao.insertDeckWithPhrases(deck)
            }
        }
    }

    suspend fun getGameDecks(credential: GoogleAccountCredential): List<Deck> {
        return withContext(Dispatchers.IO) {
            // Both clients share one transport and the credential, which signs every request.
            val transport = AndroidHttp.newCompatibleTransport()
            val jsonFactory = JacksonFactory.getDefaultInstance()
            val sheetsService =
                Sheets.Builder(transport, jsonFactory, credential)
                    .setApplicationName("Google Sheets API Android Quickstart")
                    .setRootUrl(System.getProperty(ROOT_URL_PROPERTY, Sheets.DEFAULT_ROOT_URL))
                    .build()

            val driveService =
                Drive.Builder(transport, jsonFactory, credential)
                    .setApplicationName("Google Drive API Android Quickstart")
                    .setRootUrl(System.getProperty(ROOT_URL_PROPERTY, Drive.DEFAULT_ROOT_URL))
                    .build()

            val roomDb = AppDatabase.getAppDatabase(App.INST)
            val deckDao = roomDb.deckDao()
            val decksFromDb = deckDao.getDecks()
            // This is null when no Google-Sheet decks are stored. The query then has no time filter
            // and lists every matching spreadsheet.
            val maxModifiedTime = decksFromDb.filter { it.deckOrigin == DeckOrigin.GOOGLE_SHEET }.maxByOrNull { it.lastModifiedTime }?.lastModifiedTime

            val modifiedTimeQueryParameter =
                maxModifiedTime?.let {
                    // With a stored time of 1500 ms, the clause ends in ".500+0000", so only
                    // sheets modified later are listed.
                    googleSheetDateFormat.timeZone = TimeZone.getTimeZone("UTC")
                    "and modifiedTime > '${
                        googleSheetDateFormat.format(Date(it))
                    }'"
                } ?: ""

            val decks = mutableListOf<Deck>()
            val listOfPhraseFiles = getPhraseFiles(driveService, modifiedTimeQueryParameter)

            val listDecksToDownloadSize = listOfPhraseFiles.files.size
            listOfPhraseFiles.files.forEachIndexed { index, file ->
                Log.d("CRR", "Loading ${index + 1}")
                // Drops the first two characters, then trims spaces and control characters: "60
                // Fruit" becomes "Fruit".
                val deckName = file.name.substring(2).trim { it <= ' ' }
                val deckId = file.id
                // This runs on an IO thread, where setting the value directly would throw, so the
                // text is posted.
                _loadingTextLiveData.postValue("Fetching deck ${index + 1} of $listDecksToDownloadSize")

                decks.add(
                    Deck(
                        getDeck(sheetsService, file.id),
                        deckId,
                        deckName,
                        DeckOrigin.GOOGLE_SHEET.ordinal,
                        file.modifiedTime.value
                    )
                )

                Log.d("CRR", "Completed ${index + 1}")
            }

            // Drop stored decks that are downloaded again, once every sheet was fetched
            listOfPhraseFiles.files.forEach { file ->
                for (deck in decksFromDb) {
                    if (file.id == deck.id) {
                        // The deletion happens even when the new copy has no phrases and is
                        // filtered out below, so that deck is removed and not replaced.
                        deckDao.deleteDeckWithPhrases(deck)
                        break
                    }
                }
            }

            // Sheets with no first-column text are left out, so they are never inserted.
            return@withContext decks.filterNot { it.phrases.isEmpty() }
        }
    }
}
