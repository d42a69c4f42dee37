/*
 * DeckDao combines Room-generated queries with helpers that keep the Deck row and its Phrase rows
 * in step, because Deck.phrases lives in the Phrase table keyed by deckId. Inserting writes the
 * deck before its phrases; deleting removes the phrases before the deck. Only updatePhrases runs
 * as one transaction; the other helpers make separate calls.
 */
package com.sybera.integritybytes.mobile.models

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Update

@Dao
abstract class DeckDao {

    /**
     * Phrases are inserted as given, so their deckId must already equal deck.id; a duplicate deck
     * id makes the insert fail.
     */
    fun insertDeckWithPhrases(deck: Deck) {

        insertDeck(deck)
        insertPhrases(deck.phrases)
    }

    fun deleteDeckWithPhrases(deck: Deck) {
        deletePhrases(deck.id)
        deleteDeck(deck)
    }


    fun getDeckWithPhrases(deckId: String) : Deck {
        val deck: Deck = loadDeck(deckId)
        deck.phrases = loadPhrasesForDeckId(deckId)
        return deck
    }

    fun getDeckPhrases(deckId: String) : List<Phrase> {
        return loadPhrasesForDeckId(deckId)
    }

    /**
     * Runs one phrase query per deck after loading all decks.
     */
    fun getDecks() : List<Deck> {
        val decks = loadDecks()
        for (deck in decks) {
            deck.phrases = getDeckPhrases(deck.id)
        }
        return decks
    }

    @Query("SELECT * FROM Deck")
    abstract fun loadDecks(): List<Deck>

    @Insert
    abstract fun insertDeck(deck: Deck)

    @Insert
    abstract fun insertPhrases(phrases: List<Phrase>)

    @Update
    abstract fun updatePhrase(phrase: Phrase)

    @Delete
    abstract fun deleteDeck(deck: Deck)

    @Query("SELECT * FROM Phrase WHERE deckId =:deckId")
    abstract fun loadPhrasesForDeckId(deckId: String) : List<Phrase>

    @Query("SELECT * FROM Deck WHERE id =:id")
    abstract fun loadDeck(id: String) : Deck

    @Query("UPDATE Deck SET name = :name WHERE id =:id")
    abstract fun updateDeckName(id: String, name: String)

    @Query("DELETE FROM Phrase WHERE deckId =:deckId")
    abstract fun deletePhrases(deckId: String)

    @Query("UPDATE Phrase SET hasUserViewed = 0 WHERE deckId =:deckId")
    abstract fun unviewAllPhrasesForDeckWithId(deckId: String)

    /**
     * Replacing all rows gives the phrases new generated ids and resets hasUserViewed to 0. For
     * example, updating deck "x" with ["c"] leaves exactly one row: ("x","c",0).
     */
    @Transaction
    open fun updatePhrases(deckId: String, phrases: List<String>)
    {
        val phraseList = Deck.convertToPhraseList(phrases, deckId)
        deletePhrases(deckId)
        insertPhrases(phraseList)
    }
}
