/*
 * Shows each HomeArray entry as a row with an icon and a name, and turns a tap on a row into the
 * launch of one of four screens, chosen only by the row's position in the list.
 */
package com.rensarix.notebook.adapter

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.rensarix.notebook.BackupAtActivity
import com.rensarix.notebook.FavoritesActivity
import com.rensarix.notebook.MyNotesActivity
import com.rensarix.notebook.R
import com.rensarix.notebook.SavedPDFActivity
import com.rensarix.notebook.arrays.HomeArray
import com.rensarix.notebook.viewholder.HomeViewHolder

class HomeNotesAdapter(val context: Context, val notes: HomeArray): RecyclerView.Adapter<HomeViewHolder>(){


    override fun getItemCount(): Int {
        return notes.size
    }

    override fun onBindViewHolder(holder: HomeViewHolder, position: Int) {
        val home = notes[position]
        // The entry's id goes straight to setImageResource, so it must be a drawable resource id.
        holder.icon!!.setImageResource(home!!.id)
        holder.name!!.text = home.name
        holder.parent!!.setOnClickListener {
            // Position alone picks the target: row 0 opens MyNotesActivity and row 3 opens
            // SavedPDFActivity; any position past 3 returns from the listener without starting
            // anything.
            val intent = when (position) {
                0 -> Intent(context, MyNotesActivity::class.java)
                1 -> Intent(context, FavoritesActivity::class.java)
                2 -> Intent(context, BackupAtActivity::class.java)
                3 -> Intent(context, SavedPDFActivity::class.java)
                else -> return@setOnClickListener
            }
            context.startActivity(intent)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): HomeViewHolder {
        val v = LayoutInflater.from(context).inflate(R.layout.home_notes_item, parent, false)
        return HomeViewHolder(v)
    }
}
