/*
 * Holds the last row of the phrase list and forwards its clicks to the callback given in bind.
 */
package com.sybera.integritybytes.mobile.deckEditing

import android.view.View

class DeckPhraseAddItem(view: View): BaseViewHolder(view) {
    private val addPhrase = view

    fun bind(onClickCallback: () -> Unit) {
        addPhrase.setOnClickListener { onClickCallback() }
    }

    override fun onViewDetached() {
        super.onViewDetached()
        // A recycled row no longer adds phrases.
        addPhrase.setOnClickListener(null)
    }
}
