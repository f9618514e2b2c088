/*
 * Shows a long toast for a non-null message and ignores null; the start action passes it as its
 * message callback.
 */
package com.fendatra.novel

import android.content.Context
import android.widget.Toast

internal class AIDeartifactMessageToast(
    private val context: Context
) : (String?) -> Unit {
    override fun invoke(message: String?) {
        if (message != null) {
            Toast.makeText(context, message, Toast.LENGTH_LONG).show()
        }
    }
}
