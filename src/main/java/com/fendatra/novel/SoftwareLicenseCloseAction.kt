/*
 * Builds the license dialog's close handler, which dismisses the dialog only while the cached
 * license is active.
 */
package com.fendatra.novel

internal fun softwareLicenseCloseAction(
    vm: AppViewModel,
    context: android.content.Context
): () -> Unit = {
    if (vm.licenseCache.isActive) {
        vm.dialog = RootDialog.None
    } else {
        // The dialog stays open, and the toast tells the user why.
        android.widget.Toast.makeText(context, "请先完成软件授权激活。", android.widget.Toast.LENGTH_SHORT).show()
    }
}
