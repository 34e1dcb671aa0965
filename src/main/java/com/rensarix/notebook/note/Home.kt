/*
 * Holds a name paired with an integer id, both read-only.
 */
package com.rensarix.notebook.note

class Home(
    val name: String, val id: Int
)
