/*
 * A named ArrayList type that holds Backup items.
 */
package com.rensarix.notebook.arrays

import com.rensarix.notebook.backup.Backup

class BackupArray : ArrayList<Backup>()
