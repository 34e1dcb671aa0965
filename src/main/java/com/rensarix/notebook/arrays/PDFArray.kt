/*
 * A named ArrayList type that holds nullable PDF entries.
 */
package com.rensarix.notebook.arrays

import com.rensarix.notebook.pdf.PDF

class PDFArray : ArrayList<PDF?>()
