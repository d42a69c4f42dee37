/*
 * Lists the stored decks and lets the user play one, edit a user-created one, create a new one or
 * import one. DeckPickerViewModel reads the decks from the database on a background thread and
 * posts them to LiveData, which the activity observes to rebuild the RecyclerView adapter. Tapping
 * a row goes through DeckClickListener to start GameActivity with that deck, while the edit button
 * and menu items start other activities for a result. When one of those returns RESULT_OK, the
 * view model reloads and the new list flows back through the same observer.
 */
package com.sybera.integritybytes.mobile.game.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.sybera.integritybytes.mobile.App
import com.sybera.integritybytes.mobile.R
import com.sybera.integritybytes.mobile.db.AppDatabase
import com.sybera.integritybytes.mobile.deckEditing.CreateDeckActivity
import com.sybera.integritybytes.mobile.login.GoogleAuthSignInActivity
import com.sybera.integritybytes.mobile.models.Deck
import com.sybera.integritybytes.mobile.models.DeckOrigin

/**
 * Request codes tell onActivityResult which launched screen is returning, so the three must differ
 * from each other for its if chain to tell them apart.
 */
const val CREATE_DECK_REQUEST = 100
const val IMPORT_DECK_REQUEST = 101
const val EDIT_DECK_REQUEST = 102

class DeckPickerActivity : AppCompatActivity(), DeckClickListener {

    /**
     * Starts a game with the tapped deck; the adapter calls this through the DeckClickListener it
     * is given.
     */
    override fun onDeckClicked(deck: Deck) {
        startActivity(
            GameActivity.getIntent(
                this@DeckPickerActivity,
                deck
            )
        )
    }

    private lateinit var deckPickerViewModel: DeckPickerViewModel

    private lateinit var deckList: RecyclerView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.deck_picker_activity)

        deckList = findViewById(android.R.id.list)
        deckList.layoutManager =
            LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)

        // The view model survives configuration changes, so its decks are loaded in its init block
        // once per view model rather than on every onCreate.
        deckPickerViewModel =
            ViewModelProviders.of(this).get(DeckPickerViewModel::class.java)

        // A null or empty list leaves whatever adapter is already set untouched; any other list
        // replaces it with a new DeckAdapter on every emission.
        deckPickerViewModel.getDecks().observe(this, Observer { decks ->

            if (null != decks && decks.isNotEmpty()) {

                deckList.adapter =
                    DeckAdapter(
                        decks,
                        this@DeckPickerActivity
                    )

            }

        })

        setTitle(R.string.Pick_a_Deck)

    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.deck_picker, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        // A null item falls to the else branch and is handed to the superclass.
        return when (item?.itemId) {
            R.id.import_deck -> {
                startActivityForResult(
                    Intent(this, GoogleAuthSignInActivity::class.java),
                    IMPORT_DECK_REQUEST
                )
                true
            }
            R.id.create_new_deck -> {
                startActivityForResult(
                    Intent(
                        this,
                        CreateDeckActivity::class.java
                    ),
                    CREATE_DECK_REQUEST
                )
                true
            }
            else -> {
                super.onOptionsItemSelected(item)
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Each of the three requests reloads only on RESULT_OK, so a cancelled create, import or
        // edit leaves the list as it is.
        if (requestCode == CREATE_DECK_REQUEST) {
            if (resultCode == Activity.RESULT_OK) {
                //refresh the decks
                deckPickerViewModel.refreshDecks()
            }
        } else if (requestCode == IMPORT_DECK_REQUEST) {
            if (resultCode == Activity.RESULT_OK) {
                //refresh the decks
                deckPickerViewModel.refreshDecks()
            }
        } else if (requestCode == EDIT_DECK_REQUEST) {
            if (resultCode == Activity.RESULT_OK) {
                //refresh the decks
                deckPickerViewModel.refreshDecks()
            }
        } else {
            // Request codes this activity did not start go to the superclass.
            super.onActivityResult(requestCode, resultCode, data)
        }
    }


    /**
     * Holds the row's title view and its edit button, looked up once when the row is created.
     */
    inner class DeckViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val deckTitle: TextView = view.findViewById(android.R.id.text1)
        val editDeckButton: View = view.findViewById(R.id.editDeck)
    }

    inner class DeckAdapter(
        private val decks: List<Deck>,
        private val deckClickListener: DeckClickListener
    ) : RecyclerView.Adapter<DeckViewHolder>() {


        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DeckViewHolder {
            val inflater = LayoutInflater.from(parent.context)
            val inflatedView = inflater.inflate(R.layout.deck_selection_item, parent, false)
            val viewHolder = DeckViewHolder(inflatedView)

            // Listeners are set once per holder, so they read adapterPosition at click time to
            // find the deck the recycled row now shows instead of capturing a position when the
            // holder is made.
            viewHolder.itemView.setOnClickListener {
                val index = viewHolder.adapterPosition

                deckClickListener.onDeckClicked(
                    decks[index]
                )
            }

            viewHolder.editDeckButton.setOnClickListener {
                val deck = decks[viewHolder.adapterPosition]
                // Launching with EDIT_DECK_REQUEST makes a RESULT_OK from the edit screen trigger
                // a reload in onActivityResult.
                val intent = Intent(this@DeckPickerActivity, CreateDeckActivity::class.java).apply {
                    // Only the deck id goes into the intent.
                    putExtra(CreateDeckActivity.ID_OF_DECK_TO_EDIT, deck.id)
                }
                startActivityForResult(intent, EDIT_DECK_REQUEST)
            }
            return viewHolder
        }

        override fun getItemCount(): Int {
            return decks.size
        }

        override fun onBindViewHolder(holder: DeckViewHolder, position: Int) {
            val currentDeck = decks[position]
            holder.deckTitle.text = currentDeck.name

            // Only CREATED_BY_USER decks show the edit button; INVISIBLE rather than GONE keeps
            // its space in the row.
            holder.editDeckButton.visibility =
                if (currentDeck.deckOrigin == DeckOrigin.CREATED_BY_USER) {
                    View.VISIBLE
                } else {
                    View.INVISIBLE
                }

        }

    }


    /**
     * View model for the deck list
     * Responsible for getting decks from the database
     * and shipping them to the live data
     *
     */
    class DeckPickerViewModel : ViewModel() {

        /**
         * Holds the latest deck list; callers see it only as read-only LiveData through getDecks.
         */
        private val decks: MutableLiveData<List<Deck>> = MutableLiveData()

        init {
            getDecksFromDatabase()
        }

        fun getDecks(): LiveData<List<Deck>> {
            return decks
        }

        fun refreshDecks() {
            getDecksFromDatabase()
        }

        private fun getDecksFromDatabase() {
            // Each call starts a new thread and postValue hands the result to the main thread, so
            // if two loads overlap the one that posts last is what observers keep.
            Thread(Runnable {
                decks.postValue(
                    AppDatabase.getAppDatabase(App.INST)
                        .deckDao()
                        .getDecks()
                )
            }).start()
        }

    }
}
