/*
 * Shows notes kept in online backup storage as selectable rows, with an image layout for
 * camera-type notes and a text layout for the rest. A tap toggles an item's selection flag. A long
 * press opens a bottom sheet that either drops the item from the list only, or asks for
 * confirmation and then posts a delete request through a Volley queue. Only a server reply of
 * success removes the row after such a request. Each row also shows a colored status line derived
 * from the item's state number.
 */
package com.rensarix.notebook.adapter

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.util.Log
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.Toast

import androidx.core.widget.ImageViewCompat
import androidx.recyclerview.widget.RecyclerView

import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.navigation.NavigationView
import com.rensarix.notebook.R
import com.rensarix.notebook.arrays.OnlineRArray
import com.rensarix.notebook.database.UserDatabase
import com.rensarix.notebook.online.OnlineR
import com.rensarix.notebook.links.Res
import com.rensarix.notebook.shared.Shared
import com.rensarix.notebook.viewholder.OnlineBackUpViewHolder

import org.json.JSONArray

class OnlineRetrieveAdapter(val context: Context, val online: OnlineRArray): RecyclerView.Adapter<OnlineBackUpViewHolder>() {
    var IMAGE = 0
    val TEXT=1
    /**
     * The queue is created on the first confirmed delete and reused for every later one.
     */
    private val queue by lazy { Volley.newRequestQueue(context) }

    /**
     * Builds both possible requests and the confirmation dialog up front, and queues only the
     * request that matches the item's type. position is the adapter index at bind time, and
     * getParams reads online[position] again when Volley sends the request.
     */
    private fun delete(position: Int, title: String) {
        val dialog = ProgressDialog(context)
        // The dialog cannot be cancelled, so the progress message stays until the response or
        // error listener dismisses it.
        dialog.setCancelable(false)
        dialog.setMessage("Deleting '$title' from online storage...")
        val alertDialog = AlertDialog.Builder(context)
        alertDialog.setMessage("Are you sure you want to delete '$title' from online storage?")
        val indexRequest = object : StringRequest(
                Method.POST,
                Res.REMOVE,
                Response.Listener { response ->
                    dialog.dismiss()
                    Log.d("NOTEBOOK", response)
                    try {
                        // The reply must be a JSON array whose first object has a response field.
                        // Malformed JSON lands in the catch, which only prints the trace; the
                        // progress dialog is already closed by then.
                        if (JSONArray(response).getJSONObject(0).getString("response") == "success"){
                            // The listener is a constructor argument outside the object body, so
                            // this is the adapter.
                            this.remove(position)
                            Toast.makeText(context, "Successfully deleted", Toast.LENGTH_SHORT).show()
                        }else{
                            Toast.makeText(context, JSONArray(response).getJSONObject(0).getString("message"), Toast.LENGTH_SHORT).show()
                        }
                    }catch (e: Exception){
                        e.printStackTrace()
                    }
                },
                Response.ErrorListener {
                    dialog.dismiss()
                    Toast.makeText(context, "Please check your internet connection", Toast.LENGTH_SHORT).show()
                }){
            override fun getParams(): Map<String, String> {
                val params = HashMap<String, String>()
                val userID = Shared(context).userId

                // If no item is at that position, the request goes out with no parameters.
                val item = online[position] ?: return params
                params["user_id"] = userID!!
                params["type"] = item.fav.toString()
                // The message id joins the user id and the item time with an underscore, so user
                // u7 and time 42 give u7_42.
                params["message_id"] = "${userID}_${item.time}"
                val src = item.src
                // For src "backup/u7/pic.jpg", lastIndexOf gives 9, so the name starts at 10 and
                // is "pic.jpg". With no slash, -1 + 1 gives 0 and the whole src is sent.
                val lastInd = src.lastIndexOf("/") + 1
                val name = src.substring(lastInd)
                params["name"] = name
                return params
            }
        }

        val textRequest = object : StringRequest(
                Method.POST,
                Res.REMOVE_TEXT,
                Response.Listener { response ->
                    dialog.dismiss()
                    try {
                        if (JSONArray(response).getJSONObject(0).getString("response") == "success"){
                            this.remove(position)
                            Toast.makeText(context, "Successfully deleted", Toast.LENGTH_SHORT).show()
                        }else{
                            Toast.makeText(context, JSONArray(response).getJSONObject(0).getString("message"), Toast.LENGTH_SHORT).show()
                        }
                    }catch (e: Exception){
                        e.printStackTrace()
                    }
                },
                Response.ErrorListener {
                    dialog.dismiss()
                    Toast.makeText(context, "Please check your internet connection", Toast.LENGTH_SHORT).show()
                }){
            override fun getParams(): Map<String, String> {
                val params = HashMap<String, String>()
                val userID = Shared(context).userId

                val item = online[position] ?: return params
                params["user_id"] = userID!!
                params["message_id"] = "${userID}_${item.time}"
                return params
            }
        }
        // One request queue serves every confirmation. Image notes (type 2) go to the index
        // endpoint, all other types to the text endpoint.
        alertDialog.setPositiveButton("Sure, Delete"){_,_ ->
            val item = online[position]
            if (item != null){
                if(item.type == UserDatabase.TYPE_CAMERA){
                    queue.add(indexRequest)
                }else{
                    queue.add(textRequest)
                }
            }
            queue.start()
            dialog.show()
        }
        alertDialog.setNegativeButton("Cancel"){dI,_ ->
            dI.dismiss()
        }
        alertDialog.create().show()
    }

    /**
     * Changes only the in-memory list. The bottom sheet's remove entry uses it directly with no
     * network call. An out-of-range position throws inside the try, and the exception is only
     * printed.
     */
    private fun remove(position: Int) {
        try {
            online.removeAt(position)
            notifyDataSetChanged()
        }catch (e: Exception){
            e.printStackTrace()
        }
    }


    override fun getItemCount(): Int {
        return online.size
    }


    override fun getItemViewType(position: Int): Int {
        // Camera notes get IMAGE, so onCreateViewHolder inflates backup_item_image; every other
        // type gets the text layout.
        return if ((online[position] as OnlineR).type == UserDatabase.TYPE_CAMERA){
            IMAGE
        }else TEXT
    }


    @SuppressLint("SetTextI18n")
    override fun onBindViewHolder(holder: OnlineBackUpViewHolder, position: Int) {
        val item = online[position]
        // Flips the flag and redraws every row, which updates the check icon set further down in
        // this method.
        holder.parent!!.setOnClickListener {
            item!!.isSelected = !item.isSelected
            notifyDataSetChanged()
        }

        // Returning true consumes the long press, so the plain click listener does not also fire.
        holder.parent!!.setOnLongClickListener {
            val dialog = BottomSheetDialog(context)
            val v = LayoutInflater.from(context).inflate(R.layout.backup_layout, null)
            val nav = v.findViewById<NavigationView>(R.id.nav)
            dialog.setContentView(v)
            // Both entries act on the bound position. The sheet is dismissed after either one, and
            // returning false leaves the picked entry unchecked.
            nav.setNavigationItemSelectedListener {
                when (it.itemId) {
                    R.id.remove -> remove(position)
                    R.id.delete -> delete(position, item!!.title)
                }
                dialog.dismiss()
                false
            }
            dialog.show()
            true
        }

        holder.fav!!.setImageResource(if (item!!.isSelected) R.drawable.ic_check_circle_black_24dp else R.drawable.ic_radio_button_unchecked_black_24dp)

        // Camera notes show the content as a caption and load the picture from Res.MAIN +
        // "backup/" + src. With memory and disk caching off, the image is fetched again each time
        // the row binds.
        if (item.type == UserDatabase.TYPE_CAMERA){
            // Content longer than 100 characters is cut to its first 100 plus "...", so 150
            // characters display as 103. Content of exactly 100 characters shows unchanged.
            holder.title!!.text = if (item.content.length > 100) "${item.content.substring(0,100)}..." else item.content
            Glide.with(context)
                    .asBitmap()
                    .skipMemoryCache(true)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .placeholder(R.drawable.progress_image)
                    .load(StringBuilder(Res.MAIN + "backup/")
                            .append(item.src).toString())
                    .into(holder.image!!)
        }else{
            holder.title!!.text = item.title
            holder.content!!.text = if (item.content.length > 100) "${item.content.substring(0,100)}..." else item.content
        }
        when {
            // State 1 shows waiting in green, 0 shows already-local in red, 2 shows saved in
            // green, and any other value shows Processing in the toolbar color.
            item.state == 1 -> {
                holder.note!!.text = "Waiting for action"
                ImageViewCompat.setImageTintList(holder.progress!!, ColorStateList.valueOf(context.resources.getColor(R.color.colorGreen)))
                holder.note!!.setTextColor(context.resources.getColor(R.color.colorGreen))
            }

            item.state == 0 -> {
                holder.note!!.text = "This note is already available in local storage"
                ImageViewCompat.setImageTintList(holder.progress!!, ColorStateList.valueOf(Color.RED))
                holder.note!!.setTextColor(Color.RED)
            }

            item.state == 2 -> {
                holder.note!!.text = "Saved successfully"
                ImageViewCompat.setImageTintList(holder.progress!!, ColorStateList.valueOf(context.resources.getColor(R.color.colorGreen)))
                holder.note!!.setTextColor(context.resources.getColor(R.color.colorGreen))
            }

            else -> {
                holder.note!!.text = "Processing"
                ImageViewCompat.setImageTintList(holder.progress!!, ColorStateList.valueOf(context.resources.getColor(R.color.colorToolBar)))
                holder.note!!.setTextColor(context.resources.getColor(R.color.colorToolBar))
            }
        }
    }

    /**
     * Both layouts share one holder class. onBindViewHolder touches image only for camera notes
     * and content only for the others.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): OnlineBackUpViewHolder {
        return if (viewType == IMAGE){
            val v = LayoutInflater.from(context).inflate(R.layout.backup_item_image, parent, false)
            OnlineBackUpViewHolder(v)
        }else{
            val v = LayoutInflater.from(context).inflate(R.layout.backup_item, parent, false)
            OnlineBackUpViewHolder(v)
        }
    }
}
