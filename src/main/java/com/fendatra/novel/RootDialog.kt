/*
 * A closed set of dialog variants: singleton objects plus CreativeTool carrying a
 * CreativeToolType, so a when over RootDialog can be exhaustive without an else branch.
 */
package com.fendatra.novel

sealed interface RootDialog {
    data object None : RootDialog
    data object Login : RootDialog
    data object Vip : RootDialog
    data object StoryPlanning : RootDialog
    data object BatchOutlinePolish : RootDialog
    data object BatchChapterWrite : RootDialog
    data object ClearChapterContent : RootDialog
    data object ExpandContinue : RootDialog
    data object ExportProject : RootDialog
    /**
     * The only variant holding data; two instances are equal exactly when their tool values are
     * equal.
     */
    data class CreativeTool(val tool: CreativeToolType) : RootDialog
    data object SoftwareLicense : RootDialog
    data object AIDeartifact : RootDialog
    data object ModelSettings : RootDialog
    data object BackupManager : RootDialog
}
