/*
 * Caches the icon, title and desc views of a backup list item once, when the holder is created.
 */
package com.rensarix.notebook.viewholder

import android.view.View
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.rensarix.notebook.R

public class BackUpVH(view: View):RecyclerView.ViewHolder(view) {
    val icon: ImageView
    val title: ImageView
    val desc: ImageView
    /**
     * The fields are non-null, so a missing id makes construction fail.
     */
    init {
        icon = view.findViewById(R.id.icon)
        title= view.findViewById(R.id.title)
        desc = view.findViewById(R.id.desc)
    }
}
