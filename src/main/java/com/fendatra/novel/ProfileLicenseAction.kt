/*
 * Sets the view model's dialog to the software license dialog.
 */
package com.fendatra.novel

internal fun AppViewModel.openSoftwareLicense() {
    dialog = RootDialog.SoftwareLicense
}
