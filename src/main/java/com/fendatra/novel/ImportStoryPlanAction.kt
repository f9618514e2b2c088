/*
 * Callback that runs the view model's story-plan import and shows the message it returns as a long
 * toast.
 */
package com.fendatra.novel

import android.content.Context
import android.widget.Toast

class ImportStoryPlanAction(
    private val vm: AppViewModel,
    private val context: Context
) : () -> Unit {
    override fun invoke() {
        val message = vm.importStoryPlanToLibrary()
        Toast.makeText(context, message, Toast.LENGTH_LONG).show()
    }
}
