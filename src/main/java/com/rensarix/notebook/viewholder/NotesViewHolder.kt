/*
 * Caches the title, note, content, time, date, container, favourite, play and image views of a
 * note list item, looked up once when the holder is created.
 */
package com.rensarix.notebook.viewholder

import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.rensarix.notebook.R

class NotesViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    /**
     * Nullable vals are fixed after init; an id missing from the item layout leaves its field null
     * instead of failing.
     */
    val title: TextView?
    val note: TextView?
    val content: TextView?
    val time: TextView?
    val date: TextView?
    val parent: RelativeLayout?
    val fav: ImageView?
    val play: ImageView?
    val image: ImageView?

    init {
        title = itemView.findViewById(R.id.title)
        note = itemView.findViewById(R.id.note)
        content = itemView.findViewById(R.id.content)
        time = itemView.findViewById(R.id.time)
        date = itemView.findViewById(R.id.date)
        parent = itemView.findViewById(R.id.parent)
        fav = itemView.findViewById(R.id.fav)
        play = itemView.findViewById(R.id.play)
        image = itemView.findViewById(R.id.image)
    }
}
