/*
 * DecksJSON turns the parsed JSON deck list into Deck objects with origin 0 and the current time
 * in epoch milliseconds. Each call makes new random ids, so converting the same JSON twice gives
 * distinct decks.
 */
package com.sybera.integritybytes.mobile.models

import java.util.Calendar
import java.util.UUID

data class DecksJSON(val decks: List<DeckJSON>) {

    fun toDecks() : List<Deck> {
        return decks.map {
            val phrases = it.phrases
            val uuid = UUID.randomUUID().toString()
            val title = it.title
            val deckType = DeckOrigin.IN_GAME.ordinal
            val lastModifiedTime = Calendar.getInstance().time.time
            Deck(phrases, uuid, title, deckType, lastModifiedTime)
        }
    }
}
