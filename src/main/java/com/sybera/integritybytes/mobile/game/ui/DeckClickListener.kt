/*
 * Lets the deck list report a tapped deck to whatever starts the game.
 */
package com.sybera.integritybytes.mobile.game.ui

import com.sybera.integritybytes.mobile.models.Deck

interface DeckClickListener {

    fun onDeckClicked(deck: Deck)

}
