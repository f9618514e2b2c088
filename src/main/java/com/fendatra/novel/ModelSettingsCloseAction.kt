/*
 * Returns a callback that asks the view model to close model settings.
 */
package com.fendatra.novel

private fun ModelSettingsCloseAction(vm: AppViewModel): () -> Unit = { vm.closeModelSettings() }
