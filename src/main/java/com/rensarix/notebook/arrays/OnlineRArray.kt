/*
 * A named ArrayList type that holds nullable OnlineR entries.
 */
package com.rensarix.notebook.arrays

import com.rensarix.notebook.online.OnlineR

class OnlineRArray : ArrayList<OnlineR?>()
