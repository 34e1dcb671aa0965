/*
 * Caches the title, note, content, container, favourite, image and progress views of an online
 * backup list item, each looked up once at construction.
 */
package com.rensarix.notebook.viewholder

import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.rensarix.notebook.R

public class OnlineBackUpViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    /**
     * Mutable nullable fields start as null, are replaced in init, and stay null for any id the
     * layout lacks.
     */
    var title: TextView? = null
    var note: TextView? = null
    var content: TextView? = null
    var parent: RelativeLayout? = null
    var fav: ImageView? = null
    var image: ImageView? = null
    /**
     * progress is held as an ImageView.
     */
    var progress: ImageView? = null
    init {
        title = itemView.findViewById(R.id.title)
        note = itemView.findViewById(R.id.note)
        content = itemView.findViewById(R.id.content)
        parent = itemView.findViewById(R.id.parent)
        fav = itemView.findViewById(R.id.fav)
        image = itemView.findViewById(R.id.image)
        progress = itemView.findViewById(R.id.progress)
    }
}
