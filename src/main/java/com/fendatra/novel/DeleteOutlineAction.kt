/*
 * Callable action that deletes the given outline through the view model by id.
 */
package com.fendatra.novel

class DeleteOutlineAction(
    private val vm: AppViewModel,
    private val outline: OutlineMaterial,
) : () -> Unit {
    override fun invoke() {
        vm.deleteOutline(outline.id)
    }
}
