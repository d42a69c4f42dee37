/*
 * Backs the deck editing list: row 0 edits the title, the middle rows each edit one entry of
 * phrases, and the last row appends an empty phrase. Row holders report edits, deletes and drag
 * starts back through PhraseItemActionListener with adapter positions, which map to phrases
 * indexes by subtracting one. itemTouchHelper must be set before any drag starts, and
 * SwipeAndDragHelper reorders phrases directly before calling notifyItemMoved.
 */
package com.sybera.integritybytes.mobile.deckEditing

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.sybera.integritybytes.mobile.R
import com.sybera.integritybytes.mobile.models.Deck
import com.sybera.integritybytes.mobile.models.Phrase

class DeckPhraseAdapter: RecyclerView.Adapter<BaseViewHolder>(), PhraseItemActionListener {
    // 0 = title item
    // 1+ = phrases
    // 2 = 1+len of add phrase button
    var title: String? = null
    /**
     * Starts with one blank phrase, so a new deck shows one empty phrase row and getItemCount is
     * 3.
     */
    val phrases = mutableListOf("")
    lateinit var itemTouchHelper: ItemTouchHelper

    fun setDeck(deck: Deck) {
        title = deck.name
        phrases.clear()
        deck.phrases.forEach {
            phrases.add(it.value)
        }
        notifyDataSetChanged()
    }

    fun isDeckTitleMissing() = title.isNullOrBlank()

    /**
     * Blank rows stay in phrases while editing and are dropped only here: ["a", "", " "] gives
     * ["a"].
     */
    fun getNonBlankPhrases() = phrases.filterNot { it.isNullOrBlank() }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return when(viewType) {
            0 -> {
                val view = inflater.inflate(R.layout.create_deck_title_item, parent, false)
                DeckTitleViewHolder(view)
            }
            1 -> {
                val view = inflater.inflate(R.layout.create_deck_phrase_item, parent, false)
                DeckPhraseViewHolder(view)
            }
            2 -> {
                val view = inflater.inflate(R.layout.create_deck_add_phrase, parent, false)
                DeckPhraseAddItem(view)
            }
            else -> throw IllegalStateException("Invalid view type for adapter")
        }
    }

    /**
     * Title row, one row per phrase, then the add row: two phrases give 4 rows.
     */
    override fun getItemCount() = 1 + phrases.size + 1

    override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
        when(getItemViewType(position)) {
            0 -> {
                (holder as DeckTitleViewHolder).bind(title ?: "") {
                    title = it
                }
            }
            1 -> {
                (holder as DeckPhraseViewHolder).bind(phrases[adapterPosToArrayPos(position)], this)
            }
            2 -> {
                (holder as DeckPhraseAddItem).bind {
                    phrases.add("")
                    // The new row's adapter position equals the new size: adding to 2 phrases
                    // makes size 3, and index 2 shows at position 1 + 2 = 3.
                    notifyItemInserted(phrases.size)
                }
            }
        }
    }

    override fun getItemViewType(position: Int): Int {
        return when {
            position == 0 -> 0
            // With 2 phrases itemCount is 4, so position 3 is the add row and positions 1 and 2
            // are phrases.
            position == (itemCount - 1) -> 2
            else -> 1
        }
    }

    override fun startDrag(viewHolder: RecyclerView.ViewHolder) {
        itemTouchHelper.startDrag(viewHolder)
    }

    override fun onPhraseDeleted(adapterPosition: Int) {
        phrases.removeAt(adapterPosToArrayPos(adapterPosition))
        notifyItemRemoved(adapterPosition)
    }

    override fun onPhraseChanged(adapterPosition: Int, phrase: String) {
        // No notify call, because the EditText that reported the change already shows the text.
        phrases[adapterPosToArrayPos(adapterPosition)] = phrase
    }

    // A row scrolled off stays bound in the view cache and comes back without a new bind, so its
    // listeners are dropped only once it is recycled.
    override fun onViewRecycled(holder: BaseViewHolder) {
        super.onViewRecycled(holder)
        holder.onViewDetached()
    }

    private fun adapterPosToArrayPos(adapterPos: Int) = adapterPos - 1
}
