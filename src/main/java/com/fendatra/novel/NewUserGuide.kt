package com.fendatra.novel

import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Rect

/** Drives the first-run guide through its steps; progress is persisted in prefs. */
class NewUserGuide(private val prefs: SharedPreferences) {
    companion object {
        // Stored value is the step ordinal, or the entry count once the guide is finished.
        private const val KEY = "writing_guide_step_v1"
    }
    /**
     * getOrNull turns a finished or out-of-range stored value into null, meaning no active step.
     */
    var step by mutableStateOf(GuideStep.entries.getOrNull(prefs.getInt(KEY, 0)))
        private set
    var awaitingAction by mutableStateOf(false)
        private set
    val targets = mutableStateMapOf<GuideStep, Rect>()
    fun moveTo(next: GuideStep?) {
        step = next
        awaitingAction = false
        // A null step is stored as entries.size so the read above maps it back to null.
        prefs.edit().putInt(KEY, next?.ordinal ?: GuideStep.entries.size).apply()
    }
    fun waitForAction() { awaitingAction = true }
    fun prepare(vm: AppViewModel) {
        // OUTLINE and BODY need a novel: open its chapter list and stop there; with no novel at
        // all, fall back to CREATE.
        if (step == GuideStep.OUTLINE || step == GuideStep.BODY) {
            (vm.currentNovel() ?: vm.novels.firstOrNull())?.let { return vm.openChapterList(it.id) }
            moveTo(GuideStep.CREATE)
        }
        vm.setCurrentScreen(AppScreen.MAIN)
        vm.setActiveTab(if (step == GuideStep.CREATE) MainTab.WORKBENCH else MainTab.PROFILE)
    }
    fun restart(vm: AppViewModel) { vm.dismissCurrentDialog(); moveTo(GuideStep.ACTIVATE); prepare(vm) }
    /** Opens the real destination for the current step and, except for the last
     *  step, keeps the guide waiting until the user finishes there. */
    fun act(vm: AppViewModel) {
        when (step) {
            GuideStep.ACTIVATE -> if (vm.licenseCache.isActive()) {
                moveTo(GuideStep.MODEL); prepare(vm)
            } else { waitForAction(); vm.setDialog(RootDialog.SoftwareLicense) }
            GuideStep.MODEL -> { waitForAction(); vm.openModelSettings() }
            GuideStep.CREATE -> { waitForAction(); vm.openNovelWritingEntry() }
            GuideStep.OUTLINE -> { waitForAction(); vm.setDialog(RootDialog.BatchOutlinePolish) }
            // BODY is the last step, so the guide finishes before the dialog opens instead of
            // waiting.
            GuideStep.BODY -> { moveTo(null); vm.setDialog(RootDialog.BatchChapterWrite) }
            null -> Unit
        }
    }
}
