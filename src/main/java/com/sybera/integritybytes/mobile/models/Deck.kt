/*
 * Deck stores one phrase deck as a Room row (id, name, origin, lastModifiedTime) and can be passed
 * between Android components as a Parcelable. Its phrase list is ignored by Room; DeckDao fills it
 * from the Phrase table. The string-based constructor checks the origin and turns plain strings
 * into Phrase objects tied to the deck id. The parcel constructor must read fields in exactly the
 * order writeToParcel writes them.
 */
package com.sybera.integritybytes.mobile.models

import android.os.Parcel
import android.os.Parcelable
import androidx.room.Entity
import androidx.room.Ignore
import androidx.room.PrimaryKey
import java.util.Calendar
import java.util.UUID

@Entity
data class Deck(@PrimaryKey var id: String = "", var name: String = "", @Ignore var phrases: List<Phrase> = mutableListOf(), var origin: Int = 0, var lastModifiedTime: Long = 0) : Parcelable {

    /**
     * Throws IllegalArgumentException for an origin outside 0..2. Each string becomes a Phrase
     * with a null id, so Room assigns one on insert. For example, ["a","b"] with id "x" gives
     * Phrase(null,"x","a") and Phrase(null,"x","b").
     */
    constructor(phrases: List<String>, id: String, name: String, origin: Int, lastModifiedTime: Long) : this() {
        /*
            0 -> in-game
            1 -> Google Sheet
            2 -> created by user
         */
        require (origin in 0..2)
        this.id = id
        this.name = name
        this.phrases = convertToPhraseList(phrases, id)
        this.origin = origin
        this.lastModifiedTime = lastModifiedTime
    }

    /**
     * The argument types match the primary constructor, so this skips the origin check, and
     * phrases keep the ids and deckIds they were parcelled with; a null string throws.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.createTypedArrayList(Phrase.CREATOR)!!,
        parcel.readInt(),
        parcel.readLong()) {

    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(name)
        // Each Phrase writes itself through its own writeToParcel.
        parcel.writeTypedList(phrases)
        parcel.writeInt(origin)
        parcel.writeLong(lastModifiedTime)
    }

    override fun describeContents(): Int {
        return 0
    }


    /**
     * Throws for any origin outside 0..2; only the string-based constructor rejects such values,
     * so the primary constructor or the setter can still store them.
     */
    val deckOrigin: DeckOrigin
        get() = when (origin) {
            0 -> DeckOrigin.IN_GAME
            1 -> DeckOrigin.GOOGLE_SHEET
            2 -> DeckOrigin.CREATED_BY_USER
            else -> throw IllegalStateException("Invalid deck origin")
        }


    // static obj instances (like Java)
    companion object {
        fun convertToPhraseList(phrases: List<String>, deckId: String) : List<Phrase> {
            return phrases.map { Phrase(null, deckId, it) }
        }

        /**
         * The id is a random UUID, the origin is 2, and the time is in epoch milliseconds.
         */
        fun createDeckForUser(title: String, phrases: List<String>) : Deck {
            val uuid = UUID.randomUUID().toString()
            val deckType = DeckOrigin.CREATED_BY_USER.ordinal
            val lastModifiedTime = Calendar.getInstance().time.time
            return Deck(phrases, uuid, title, deckType, lastModifiedTime)
        }

        @JvmField
        val CREATOR = object : Parcelable.Creator<Deck> {
            override fun createFromParcel(parcel: Parcel): Deck {
                return Deck(parcel)
            }

            override fun newArray(size: Int): Array<Deck?> {
                return arrayOfNulls(size)
            }
        }
    }
}
