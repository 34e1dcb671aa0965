/*
 * A named ArrayList type that holds nullable Online entries.
 */
package com.rensarix.notebook.arrays

import com.rensarix.notebook.online.Online

class OnlineArray : ArrayList<Online?>()
