/*
 * Holds one record keyed by a string id; isSelected, state and type stay mutable.
 */
package com.rensarix.notebook.online

class Online(
    val id: String, val title: String, val content: String, val fav: Int,
    val time: Long, var isSelected: Boolean, var state: Int, var type: Int, val src: String,
    val status: Int
)
