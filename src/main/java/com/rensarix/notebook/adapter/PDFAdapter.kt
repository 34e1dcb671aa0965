/*
 * Lists saved PDFs from a PDFArray as rows showing name, time and date, and also serves as the
 * ActionMode callback for multi-selection. Outside selection mode, a tap opens a bottom sheet
 * offering open and delete. A long press starts the action mode through SavedPDFActivity, and
 * after that taps toggle items instead. Selection is kept in two places: each PDF's isChecked flag
 * and the positions in selectedItems. onCreateActionMode must run before selectItem, because
 * selectItem dereferences mMode; ending the mode clears both records and rebinds every row.
 */
package com.rensarix.notebook.adapter

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.ViewGroup
import android.widget.Toast
import androidx.appcompat.view.ActionMode
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.navigation.NavigationView
import com.rensarix.notebook.R
import com.rensarix.notebook.SavedPDFActivity
import com.rensarix.notebook.arrays.PDFArray
import com.rensarix.notebook.pdf.PDF
import com.rensarix.notebook.viewholder.PDFViewHolder
import java.io.File

class PDFAdapter(val context: Context, private val pdfs: PDFArray): RecyclerView.Adapter<PDFViewHolder>(), ActionMode.Callback {

    /**
     * Adapter positions of the currently checked rows; its size drives the action mode title and
     * which actions are visible.
     */
    private val selectedItems: ArrayList<Int> = ArrayList()
    private var mMenu: Menu? = null
    private var mMode: ActionMode? = null
    /**
     * True from the long press that starts the action mode until onDestroyActionMode; it decides
     * whether a tap shows the bottom sheet or toggles selection.
     */
    private var multiSelected: Boolean = false

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PDFViewHolder {
        return PDFViewHolder(LayoutInflater.from(context).inflate(R.layout.pdf_item, parent, false))
    }

    override fun getItemCount(): Int {
        return this.pdfs.size
    }

    override fun onBindViewHolder(holder: PDFViewHolder, position: Int) {
        val pdf = pdfs[position]
        holder.content!!.text = pdf!!.name
        holder.time!!.text = pdf.time
        holder.date!!.text = pdf.date
        // The background mirrors isChecked, which is why selectItem and onDestroyActionMode rebind
        // all rows after changing it.
        if (pdf.isChecked) {
            holder.parent?.setBackgroundResource(R.drawable.custom_checked_ripple)
        } else {
            holder.parent?.setBackgroundResource(R.drawable.custom_ripple)
        }
        holder.parent!!.setOnClickListener {
            if (!multiSelected) {
                val dialog = BottomSheetDialog(context)

                val view = LayoutInflater.from(context).inflate(R.layout.pdf_bottom_layout, null)
                val nav = view.findViewById<NavigationView>(R.id.nav)
                nav.setNavigationItemSelectedListener {
                    when (it.itemId) {
                        R.id.delete -> {
                            val file = File(pdf.path)
                            // The entry is removed from the list only when the file was actually
                            // deleted; otherwise the list is left unchanged and the sheet is just
                            // dismissed.
                            if (file.delete()) {
                                Toast.makeText(context, "Deleted '${pdf.name}'", Toast.LENGTH_SHORT).show()
                                pdfs.removeAt(position)
                                notifyDataSetChanged()
                            }
                        }
                        R.id.open -> open(pdf.path)
                        else -> return@setNavigationItemSelectedListener false
                    }
                    dialog.dismiss()
                    // Returning false leaves the navigation item unhighlighted; the sheet is
                    // already dismissed.
                    false
                }

                dialog.setContentView(view)
                dialog.show()
            } else selectItem(position, pdf)
        }
        holder.parent!!.setOnLongClickListener {
            if (!multiSelected) {
                multiSelected = true
                (context as SavedPDFActivity).startSupportActionMode(this)
            }
            // The long press that starts the mode also selects the pressed row, so the count
            // starts at 1.
            selectItem(position, pdf)
            true
        }
    }

    private fun selectItem(pos: Int, pdf: PDF) {
        pdf.isChecked = !pdf.isChecked

        if (selectedItems.contains(pos)) {
            // Kotlin's remove(pos) removes the value pos; removal by index would be removeAt.
            selectedItems.remove(pos)
        } else {
            selectedItems.add(pos)
        }

        val size = selectedItems.size
        this.mMode!!.title = "$size Selected"
        // Deselecting the last item finishes the mode, which triggers onDestroyActionMode. For
        // example, with [2, 5] selected, tapping 5 leaves [2] and "1 Selected"; tapping 2 then
        // gives size 0 and ends the mode.
        if (size == 0) {
            mMode!!.finish()
        }

        mMode?.let {
            // Open acts on a single file, so it is hidden whenever two or more items are selected,
            // and shown again when the count drops to one.
            if (size > 1) {
                val item = it.menu.findItem(R.id.open)
                item.isVisible = false
                it.menu.findItem(R.id.delete).isVisible = true
            } else {
                it.menu.findItem(R.id.delete).isVisible = true
                it.menu.findItem(R.id.open).isVisible = true
            }
        }
        notifyDataSetChanged()
    }

    override fun onCreateActionMode(mode: ActionMode?, menu: Menu?): Boolean {
        mode!!.menuInflater.inflate(R.menu.pdf_menu, menu)
        // The mode is stored so that selectItem can update its title and menu visibility later.
        mMenu = menu
        mMode = mode
        return true
    }

    override fun onPrepareActionMode(mode: ActionMode?, menu: Menu?): Boolean {
        return true
    }

    override fun onActionItemClicked(mode: ActionMode?, item: MenuItem?): Boolean {
        when (item!!.itemId) {
            R.id.delete -> deletePdfs()
            // "Open" is only offered while exactly one item is selected
            R.id.open -> open(pdfs[selectedItems[0]]!!.path)
        }

        // Either action ends the mode, which resets the selection through onDestroyActionMode.
        mMode!!.finish()

        return true
    }

    override fun onDestroyActionMode(mode: ActionMode?) {
        this.multiSelected = false
        mode!!.finish()
        // Clears the check flag on every item so that no row keeps the checked background after
        // the mode ends.
        pdfs.forEach { it!!.isChecked = false }
        selectedItems.clear()
        notifyDataSetChanged()
    }

    fun open(path: String?) {
        val pm = context.packageManager
        val forSearch = Intent(Intent.ACTION_VIEW)
        forSearch.type = "application/pdf"
        // Looks for any activity that can view PDFs before building the real intent; if none is
        // found, a toast is shown instead of starting an activity.
        val availableActivities = pm.queryIntentActivities(forSearch, PackageManager.MATCH_DEFAULT_ONLY)
        if (availableActivities.isNotEmpty()) {
            val intent = Intent()
            intent.action = Intent.ACTION_VIEW
            // Another app reads the file through the app's FileProvider, with a read grant.
            intent.setDataAndType(FileProvider.getUriForFile(context, "com.rensarix.notebook.provider", File(path!!)), "application/pdf")
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            context.startActivity(intent)
        } else Toast.makeText(context, "You need to download a PDF viewer", Toast.LENGTH_SHORT).show()
    }

    /**
     * Tries to delete the file of each checked item and shows a toast for each success. It then
     * drops every checked entry from the list, whatever the result of each file deletion.
     */
    private fun deletePdfs() {
        pdfs.forEach {
            if (it!!.isChecked) {
                if (File(it.path).delete()) {
                    Toast.makeText(context, "Deleted '${it.name}'", Toast.LENGTH_SHORT).show()
                }
            }
        }
        pdfs.removeAll { it!!.isChecked }
        notifyDataSetChanged()
    }

}
