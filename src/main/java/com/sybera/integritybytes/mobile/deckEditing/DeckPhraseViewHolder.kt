/*
 * Binds one editable phrase row, forwarding text edits, delete clicks and touches on the drag
 * handle to a PhraseItemActionListener with the holder's adapter position. Each bind replaces the
 * listeners and the TextWatcher, and onViewDetached removes them all.
 */
package com.sybera.integritybytes.mobile.deckEditing

import android.app.Activity
import android.text.Editable
import android.text.TextWatcher
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import com.sybera.integritybytes.mobile.R
import com.sybera.integritybytes.mobile.extensions.hideKeyboard

class DeckPhraseViewHolder(view: View): BaseViewHolder(view) {
    private val phrase = view.findViewById<EditText>(R.id.text)
    private val deletePhraseButton = view.findViewById<View>(R.id.delete)
    private val dragHandle = view.findViewById<View>(R.id.dragHandle)
    private var textWatcher: TextWatcher? = null

    fun bind(phraseText: String, actionListener: PhraseItemActionListener) {
        // The text is set after the last bind's watcher is removed and before this bind's watcher is
        // added, so binding is not reported as an edit.
        textWatcher?.let { phrase.removeTextChangedListener(it) }
        phrase.setText(phraseText)
        deletePhraseButton.setOnClickListener {
            // adapterPosition is read at click time, so a row moved by dragging reports where it
            // is now.
            actionListener.onPhraseDeleted(adapterPosition)
        }
        // Dragging starts on touch down on the handle, because SwipeAndDragHelper turns long-press
        // drag off.
        dragHandle.setOnTouchListener { v, event ->
            if (event.action == MotionEvent.ACTION_DOWN) {
                actionListener.startDrag(this)
                (v.context as Activity).hideKeyboard()
                phrase.clearFocus()
            }
            // Returning true consumes every touch on the handle, not only ACTION_DOWN.
            true
        }

        // Kept in a field so the next bind and onViewDetached can remove it.
        textWatcher = object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                actionListener.onPhraseChanged(adapterPosition, s.toString())
            }

            override fun afterTextChanged(s: Editable?) {

            }
        }

        phrase.addTextChangedListener(textWatcher)
    }

    override fun onViewDetached() {
        super.onViewDetached()
        deletePhraseButton.setOnClickListener(null)
        dragHandle.setOnTouchListener(null)
        textWatcher?.run {
            phrase.removeTextChangedListener(this)
        }
    }

    /**
     * Lets SwipeAndDragHelper drag this row and drop other rows onto it.
     */
    override fun allowDrag() = true
}
