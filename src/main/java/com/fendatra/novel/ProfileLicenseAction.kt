package com.fendatra.novel

/**
 * Assigning dialog replaces whatever root dialog was showing.
 */
private fun AppViewModel.openSoftwareLicense() {
    dialog = RootDialog.SoftwareLicense
}
