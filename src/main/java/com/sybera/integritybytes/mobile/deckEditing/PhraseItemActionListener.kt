/*
 * Lets phrase rows report drag starts, deletes and text edits to their adapter by adapter
 * position.
 */
package com.sybera.integritybytes.mobile.deckEditing

import androidx.recyclerview.widget.RecyclerView

interface PhraseItemActionListener {
    fun startDrag(viewHolder: RecyclerView.ViewHolder)
    fun onPhraseDeleted(adapterPosition: Int)
    fun onPhraseChanged(adapterPosition: Int, phrase: String)
}
