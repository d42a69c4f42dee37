/*
 * Lets the user create a new phrase deck or edit an existing one. The mode depends on whether the
 * launching intent carries a deck id extra. DeckPhraseAdapter holds the title and phrases being
 * edited, and an ItemTouchHelper built from SwipeAndDragHelper handles swipes and drags on the
 * list rows. The toolbar menu drives save, delete and close. Save and delete run their database
 * work on the IO dispatcher inside coroutines tied to mJob, then set RESULT_OK and finish.
 */
package com.sybera.integritybytes.mobile.deckEditing

import android.app.Activity
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.sybera.integritybytes.mobile.R
import com.sybera.integritybytes.mobile.db.AppDatabase
import com.sybera.integritybytes.mobile.models.Deck
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.coroutines.CoroutineContext

class CreateDeckActivity : AppCompatActivity(), CoroutineScope {

    companion object {
        const val ID_OF_DECK_TO_EDIT : String = "ID_OF_DECK_TO_EDIT"
    }

    private lateinit var deckList : RecyclerView
    private lateinit var toolbar: Toolbar
    private var mode : Mode = Mode.CREATE

    internal var deckToEdit : Deck? = null

    internal lateinit var adapter : DeckPhraseAdapter

    /**
     * Every launch in this class runs on the main thread and belongs to mJob, so cancelling mJob
     * cancels all of them. The getter reads mJob at each call, not during construction, so
     * declaring it below is fine.
     */
    override val coroutineContext: CoroutineContext
        get() = mJob + Dispatchers.Main
    private val mJob: Job = Job()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.create_deck_activity)
        deckList = findViewById(android.R.id.list)
        toolbar = findViewById(R.id.toolbar)
        deckList.layoutManager = LinearLayoutManager(this)
        adapter = DeckPhraseAdapter()

        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true);
        supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_close_black_24dp)
        supportActionBar?.title = null

        // The presence of the extra selects EDIT mode, whatever its value.
        if (intent != null && intent.hasExtra(ID_OF_DECK_TO_EDIT)) {
            mode = Mode.EDIT
            val deckId = intent.getStringExtra(ID_OF_DECK_TO_EDIT)
            // deckToEdit is set only after this load finishes. Until then, EDIT-mode save fails its
            // requireNotNull check and delete does nothing.
            launch {
                val deckWithPhrases = withContext(Dispatchers.IO) {
                    AppDatabase.getAppDatabase(this@CreateDeckActivity).deckDao().getDeckWithPhrases(deckId)
                }
                adapter.setDeck(deckWithPhrases)
                deckToEdit = deckWithPhrases
            }
        }

        deckList.adapter = adapter
        val swipeAndDragHelper = SwipeAndDragHelper(adapter)
        val itemTouchHelper = ItemTouchHelper(swipeAndDragHelper)
        adapter.itemTouchHelper = itemTouchHelper
        itemTouchHelper.attachToRecyclerView(deckList)
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.create_deck_menu, menu)
        menu?.let {
            // onCreate has already set the mode, so the delete item appears only when an existing
            // deck is being edited.
            it.findItem(R.id.delete)?.isVisible = mode == Mode.EDIT
        }
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item?.itemId) {
            R.id.save -> {
                // A missing title is reported before blank phrases. Either check returns true, so
                // the tap counts as handled and nothing is written.
                if (adapter.isDeckTitleMissing()) {
                    Toast.makeText(this, "Add a title to save", Toast.LENGTH_LONG).show()
                    return true
                }
                // Only this list reaches the database; an empty result blocks the save entirely.
                val phrases = adapter.getNonBlankPhrases()
                if (phrases.isEmpty()) {
                    Toast.makeText(this, "Unable to save deck due to all phrases being blank", Toast.LENGTH_LONG).show()
                    return true
                }
                // setResult and finish run only after the suspending write returns, so the caller
                // gets RESULT_OK only once the write has completed.
                launch {
                    when(mode) {
                        Mode.CREATE -> saveDeck(adapter.title!!, phrases)
                        Mode.EDIT -> updateDeck(requireNotNull(deckToEdit).id, adapter.title!!, phrases)
                    }
                    setResult(Activity.RESULT_OK)
                    finish()
                }
                return true
            }
            R.id.delete -> {
                // If the deck has not loaded yet, the tap is consumed and nothing happens.
                val deck = deckToEdit ?: return true
                launch {
                    deleteDeck(deck)
                    setResult(Activity.RESULT_OK)
                    finish()
                }
                return true
            }
            // Closing without a result leaves the caller with the default cancelled result.
            android.R.id.home -> {
                finish()
                return true
            }
            else -> return false
        }
    }

    /**
     * Builds the deck with Deck.createDeckForUser and inserts it together with its phrases, off
     * the main thread.
     */
    internal suspend fun saveDeck(title: String, phrases: List<String>) {
        withContext(Dispatchers.IO) {
            val deck = Deck.createDeckForUser(title, phrases)
            AppDatabase.getAppDatabase(this@CreateDeckActivity).deckDao().insertDeckWithPhrases(deck)
        }
    }

    /**
     * Writes the new title and then the phrase list for the same deck id, as two separate DAO
     * calls on the IO dispatcher.
     */
    internal suspend fun updateDeck(deckId: String, title: String, phrases: List<String>) {
        withContext(Dispatchers.IO) {
            val deckDao = AppDatabase.getAppDatabase(this@CreateDeckActivity).deckDao()
            deckDao.updateDeckName(deckId, title)
            deckDao.updatePhrases(deckId, phrases)
        }
    }

    internal suspend fun deleteDeck(deck: Deck) {
        withContext(Dispatchers.IO) {
            AppDatabase.getAppDatabase(this@CreateDeckActivity).deckDao().deleteDeckWithPhrases(deck)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancels any load or write coroutine still pending, so none of them resumes against a
        // destroyed activity.
        mJob.cancel()
    }

    /**
     * Only onCreate sets EDIT mode. The mode decides whether delete is shown and which DAO path a
     * save takes.
     */
    private enum class Mode {
        CREATE, EDIT
    }
}
