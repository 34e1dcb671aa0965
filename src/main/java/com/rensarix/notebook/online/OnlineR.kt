/*
 * Carries the same fields in the same order as Online, plus a mutable saved flag.
 */
package com.rensarix.notebook.online

class OnlineR(
    val id: String, val title: String, val content: String, val fav: Int, val time: Long,
    var isSelected: Boolean, var state: Int, var type: Int, val src: String, val status: Int,
    var saved: Boolean
)
