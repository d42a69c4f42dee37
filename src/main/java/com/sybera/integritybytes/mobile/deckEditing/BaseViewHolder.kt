package com.sybera.integritybytes.mobile.deckEditing

import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * Base of the deck editor's rows. A row refuses drag unless it allows it.
 */
abstract class BaseViewHolder(view: View): RecyclerView.ViewHolder(view) {

    /**
     * Called when the row is recycled, so it can drop its listeners.
     */
    open fun onViewDetached() {
    }

    open fun allowDrag() = false
}
