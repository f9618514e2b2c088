/*
 * Launches the result launcher with JSON, plain-text and wildcard MIME types, so a file of any
 * type can be chosen.
 */
package com.fendatra.novel

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher

internal class BackupManagerImportAction(
    private val importLauncher: ManagedActivityResultLauncher<Array<String>, Uri?>
) : () -> Unit {
    override fun invoke() {
        importLauncher.launch(arrayOf("application/json", "text/plain", "*/*"))
    }
}
