/*
 * Phrase is one Room row linked to a deck by deckId, with hasUserViewed kept as an integer flag. A
 * null id lets Room generate one on insert. Parcelling writes id, deckId, value and then
 * hasUserViewed, and reads them back in that order.
 */
package com.sybera.integritybytes.mobile.models

import android.os.Parcel
import android.os.Parcelable
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity
data class Phrase(@PrimaryKey(autoGenerate = true) var id: Long?, var deckId: String, var value: String, var hasUserViewed: Int = 0) : Parcelable {
    constructor(parcel: Parcel) : this(
        parcel.readValue(Long::class.java.classLoader) as? Long,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readInt()) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // writeValue keeps a null id intact across the parcel, which writeLong could not do.
        parcel.writeValue(id)
        parcel.writeString(deckId)
        parcel.writeString(value)
        parcel.writeInt(hasUserViewed)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Phrase> {
        override fun createFromParcel(parcel: Parcel): Phrase {
            return Phrase(parcel)
        }

        override fun newArray(size: Int): Array<Phrase?> {
            return arrayOfNulls(size)
        }
    }
}
