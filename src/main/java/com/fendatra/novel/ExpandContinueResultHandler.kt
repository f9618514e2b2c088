/*
 * Reports an expand-continue result by showing a non-null message as a long toast.
 */
package com.fendatra.novel

import android.content.Context
import android.widget.Toast

internal typealias ExpandContinueResultHandler = (String?) -> Unit

internal fun expandContinueResultHandler(vm: AppViewModel, context: Context): ExpandContinueResultHandler = { message ->
    if (message != null) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show()
    }
    if (!vm.expandContinueRunning) {
        // The dialog closes only when no run is still active.
        vm.dialog = RootDialog.None
    }
}
