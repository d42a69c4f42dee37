/*
 * Drives drag reordering of phrase rows for an ItemTouchHelper: only holders whose allowDrag is
 * true move, and only up or down, with swiping off. Each move shifts the dragged phrase through
 * the adapter's phrases list one step at a time, then notifies the adapter.
 */
package com.sybera.integritybytes.mobile.deckEditing

import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import java.util.Collections

class SwipeAndDragHelper(private val adapter: DeckPhraseAdapter) :
        ItemTouchHelper.Callback() {
    override fun getMovementFlags(
            recyclerView: RecyclerView,
            viewHolder: RecyclerView.ViewHolder
    ): Int {
        val baseHolder = viewHolder as BaseViewHolder
        if (!baseHolder.allowDrag()) return makeMovementFlags(0, 0)

        val dragFlags = ItemTouchHelper.UP or ItemTouchHelper.DOWN
        val swipeFlags = 0
        return makeMovementFlags(dragFlags, swipeFlags)
    }

    override fun onMove(
            recyclerView: RecyclerView,
            viewHolder: RecyclerView.ViewHolder,
            target: RecyclerView.ViewHolder
    ): Boolean {
        // With a single phrase there is nothing to reorder, yet the move is still reported as
        // done.
        if (adapter.phrases.size == 1) return true
        // The title and add rows are no drop targets.
        if (!(target as BaseViewHolder).allowDrag()) return false

        val fromPos = viewHolder.adapterPosition
        val toPos = target.adapterPosition
        // Adapter positions are one ahead of phrases indexes because row 0 is the title.
        val fromAllModelsPosition = fromPos - 1
        val toAllModelsPosition = toPos - 1
        val allModels = adapter.phrases

        // Swapping neighbours shifts the item and keeps the others in order: moving index 3 to 1
        // swaps (3,2) then (2,1).
        if (toAllModelsPosition < fromAllModelsPosition) {
            for (i in fromAllModelsPosition downTo toAllModelsPosition + 1) {
                Collections.swap(allModels, i, i - 1)
            }
        } else {
            for (i in fromAllModelsPosition until toAllModelsPosition) {
                Collections.swap(allModels, i, i + 1)
            }
        }

        adapter.notifyItemMoved(fromPos, toPos)
        return true
    }

    override fun onSwiped(
            viewHolder: RecyclerView.ViewHolder,
            direction: Int
    ) {
        // Users cannot swipe to delete
    }

    override fun isLongPressDragEnabled() = false // We handle this in view holder
}
