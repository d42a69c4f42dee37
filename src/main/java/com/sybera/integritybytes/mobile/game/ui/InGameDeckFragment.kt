/*
 * Builds a plain ListView of deck names. It gets the deck picker's view model scoped to this
 * fragment, observes its decks while the view lives, and keeps only decks of in-game origin. A tap
 * starts the game with the matching deck.
 */
package com.sybera.integritybytes.mobile.game.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView

import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import com.sybera.integritybytes.mobile.models.DeckOrigin

/**
 * Lists the stored in-game decks by name; tapping one opens the game with it.
 */
class InGameDeckFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val deckList = ListView(requireContext())
        ViewModelProviders.of(this).get(DeckPickerActivity.DeckPickerViewModel::class.java)
            .getDecks().observe(viewLifecycleOwner, Observer { decks ->
                val inGameDecks = decks.filter { it.deckOrigin == DeckOrigin.IN_GAME }
                deckList.adapter = ArrayAdapter(requireContext(), android.R.layout.simple_list_item_1, inGameDecks.map { it.name })
                // The listener is replaced on each emission and indexes the same filtered list the
                // adapter was built from, so a position maps to the deck shown there.
                deckList.setOnItemClickListener { _, _, position, _ ->
                    startActivity(GameActivity.getIntent(requireContext(), inGameDecks[position]))
                }
            })
        return deckList
    }
}
