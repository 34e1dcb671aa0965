/*
 * A named ArrayList type that holds nullable Home entries.
 */
package com.rensarix.notebook.arrays

import com.rensarix.notebook.note.Home

class HomeArray : ArrayList<Home?>()
