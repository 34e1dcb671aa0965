/*
 * Builds and immediately shows a MaterialTapTargetPrompt aimed at the view with the given id, with
 * title, content and listener. A null activity throws at the act!! call.
 */
package com.rensarix.notebook.utils

import androidx.appcompat.app.AppCompatActivity
import uk.co.samuelwall.materialtaptargetprompt.MaterialTapTargetPrompt

object Guide {

    fun addTextGuide(act: AppCompatActivity?, title : String?, content : String?, id : Int, listener: MaterialTapTargetPrompt.PromptStateChangeListener?) {
        MaterialTapTargetPrompt.Builder(act!!)
            .setTarget(id)
            .setPrimaryText(title)
            .setSecondaryText(content)
            .setPromptStateChangeListener(listener)
            .show()
    }
}
