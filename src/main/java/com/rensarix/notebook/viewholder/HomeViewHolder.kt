/*
 * Caches the card, name and icon views of a home list item, so that binding does not repeat its
 * lookups.
 */
package com.rensarix.notebook.viewholder

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import com.rensarix.notebook.R

class HomeViewHolder (itemView : View): RecyclerView.ViewHolder(itemView) {
    /**
     * Nullable fields leave null for an absent id, so callers must null-check.
     */
    var parent: CardView? = null
    var name: TextView? = null
    var icon: ImageView? = null
    init {
        name = itemView.findViewById(R.id.name)
        icon = itemView.findViewById(R.id.icon)
        parent = itemView.findViewById(R.id.parent)
    }
}
