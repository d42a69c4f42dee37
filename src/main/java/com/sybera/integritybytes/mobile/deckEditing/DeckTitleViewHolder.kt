/*
 * Binds the title row, whose whole view is the EditText. A single TextWatcher per holder reads the
 * current callback from the view's tag, so rebinding only swaps the tag. The watcher is removed
 * while setText runs, so binding never reports the old text as an edit.
 */
package com.sybera.integritybytes.mobile.deckEditing

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText

class DeckTitleViewHolder(view: View): BaseViewHolder(view) {
    private var deckTitle: EditText = view as EditText
    private val textWatcher = object : TextWatcher {
        override fun afterTextChanged(s: Editable?) {

        }

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

        }

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            @Suppress("UNCHECKED_CAST")
            (deckTitle.tag as (title: String) -> Unit).invoke(s.toString())
        }

    }

    fun bind(title: String, callback: (title: String) -> Unit) {
        deckTitle.removeTextChangedListener(textWatcher)
        deckTitle.setText(title)
        deckTitle.tag = callback
        deckTitle.addTextChangedListener(textWatcher)
    }

    override fun onViewDetached() {
        deckTitle.removeTextChangedListener(textWatcher)
    }
}
