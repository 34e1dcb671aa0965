/*
 * Holds a file path and name, with time and date kept as strings; only isChecked is mutable.
 */
package com.rensarix.notebook.pdf

class PDF(val path: String, val name: String, val time: String, val date: String, var isChecked: Boolean)
