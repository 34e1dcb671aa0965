/*
 * Holds a backup entry: mutable close and hidden flags, plus a fixed icon, title and description.
 */
package com.rensarix.notebook.backup

class Backup(var close: Boolean, var hidden: Boolean, val icon: Int, val title: String, val desc: String)
