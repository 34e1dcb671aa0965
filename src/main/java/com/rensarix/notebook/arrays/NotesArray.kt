/*
 * A named ArrayList type that holds nullable Note entries.
 */
package com.rensarix.notebook.arrays

import com.rensarix.notebook.note.Note

class NotesArray : ArrayList<Note?>()
