/*
 * Holds one note record; only fav and isSelected change after construction.
 */
package com.rensarix.notebook.note

class Note(
    val id: Int,
    val type: Int,
    val title: String,
    val content: String,
    var fav: String,
    val src: String,
    val time: Long,
    var isSelected: Boolean
)
