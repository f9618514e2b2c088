/*
 * Completion callback for a batch polish run that shows any non-null message as a long toast and
 * then closes the root dialog, whether or not a message came.
 */
package com.fendatra.novel

import android.content.Context
import android.widget.Toast

private class BatchOutlinePolishResultHandler(
    private val vm: AppViewModel,
    private val context: Context
) : (String?) -> Unit {
    override fun invoke(message: String?) {
        message?.let { Toast.makeText(context, it, Toast.LENGTH_LONG).show() }
        vm.dialog = RootDialog.None
    }
}
