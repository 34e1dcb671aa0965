/*
 * Caches the content, time, date and card container views of a PDF list item, each found once when
 * the holder is built.
 */
package com.rensarix.notebook.viewholder

import android.view.View
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import com.rensarix.notebook.R

class PDFViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    /**
     * An id absent from the item layout leaves its field null, so callers must null-check.
     */
    var content: TextView? = null
    var time: TextView? = null
    var date: TextView? = null
    var parent: CardView? = null

    init {
        content = itemView.findViewById(R.id.content)
        time = itemView.findViewById(R.id.time)
        date = itemView.findViewById(R.id.date)
        parent = itemView.findViewById(R.id.parent)
    }
}
