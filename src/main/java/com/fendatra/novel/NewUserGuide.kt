/*
 * Runs a first-run tutorial that spotlights one real control per step and advances as the user
 * actually uses it. NewUserGuide holds the current step, restored from SharedPreferences by
 * ordinal, an awaitingAction flag, and the window bounds that guideTarget records for each step's
 * control. NewUserGuideOverlay dims everything except the padded target, draws an arrow to a card,
 * and sends taps on the target or the action button to act. act opens the real screen or dialog
 * and sets awaitingAction, which hides the overlay. Once no dialog is open, a LaunchedEffect
 * checks the outcome and calls moveTo, then prepare, to pick and reach the next step.
 */
package com.fendatra.novel

import android.content.SharedPreferences
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.roundToInt

/** Drives the first-run guide through its steps; progress is persisted in prefs. */
class NewUserGuide(private val prefs: SharedPreferences) {
    companion object {
        // Stored value is the step ordinal, or the entry count once the guide is finished.
        private const val KEY = "writing_guide_step_v1"
    }
    /**
     * getOrNull turns the stored entry count, or any out-of-range value, into null, so a finished
     * guide stays hidden; a missing key reads as 0, the first entry, and a stored 2 restores the
     * third.
     */
    var step by mutableStateOf(GuideStep.entries.getOrNull(prefs.getInt(KEY, 0)))
        private set
    /**
     * True while the user is finishing the step on the real screen; the overlay stays hidden and
     * the LaunchedEffect decides the next step.
     */
    var awaitingAction by mutableStateOf(false)
        private set
    /**
     * Snapshot map, so each bounds update from guideTarget recomposes the overlay; coordinates are
     * window-relative.
     */
    val targets = mutableStateMapOf<GuideStep, Rect>()
    /**
     * Always clears awaitingAction, so calling it with the same step re-shows that step; null is
     * persisted as the entry count, meaning finished.
     */
    fun moveTo(next: GuideStep?) {
        step = next
        awaitingAction = false
        prefs.edit().putInt(KEY, next?.ordinal ?: GuideStep.entries.size).apply()
    }
    fun waitForAction() { awaitingAction = true }
    /**
     * Navigates to where the current step's target lives. For OUTLINE and BODY it opens the
     * chapter list of the current novel, or else the first one, and falls back to CREATE when no
     * novel exists.
     */
    fun prepare(vm: AppViewModel) {
        if (step == GuideStep.OUTLINE || step == GuideStep.BODY) {
            (vm.currentNovel() ?: vm.novels.firstOrNull())?.let { return vm.openChapterList(it.id) }
            moveTo(GuideStep.CREATE)
        }
        // Reached for the other steps and after the fallback: CREATE uses the workbench tab, while
        // ACTIVATE, MODEL and null use the profile tab.
        vm.currentScreen = AppScreen.MAIN
        vm.activeTab = if (step == GuideStep.CREATE) MainTab.WORKBENCH else MainTab.PROFILE
    }
    /**
     * Closes any open dialog first, because the overlay stays hidden while a dialog is showing.
     */
    fun restart(vm: AppViewModel) { vm.dismissCurrentDialog(); moveTo(GuideStep.ACTIVATE); prepare(vm) }
    /** Opens the real destination for the current step and, except for the last
     *  step, keeps the guide waiting until the user finishes there. */
    fun act(vm: AppViewModel) {
        when (step) {
            // An already active license skips straight to MODEL without waiting; otherwise the
            // license dialog opens and the guide waits for it to close.
            GuideStep.ACTIVATE -> if (vm.licenseCache.isActive) {
                moveTo(GuideStep.MODEL); prepare(vm)
            } else { waitForAction(); vm.dialog = RootDialog.SoftwareLicense }
            GuideStep.MODEL -> { waitForAction(); vm.openModelSettings() }
            GuideStep.CREATE -> { waitForAction(); vm.openNovelWritingEntry() }
            GuideStep.OUTLINE -> { waitForAction(); vm.dialog = RootDialog.BatchOutlinePolish }
            // The last step finishes the guide before opening the dialog, so nothing waits for it.
            GuideStep.BODY -> { moveTo(null); vm.dialog = RootDialog.BatchChapterWrite }
            null -> Unit
        }
    }
}

/**
 * Must be attached to each step's control, because the overlay shows nothing for a step whose
 * bounds were never recorded.
 */
fun Modifier.guideTarget(vm: AppViewModel, step: GuideStep): Modifier =
    onGloballyPositioned { vm.newUserGuide.targets[step] = it.boundsInWindow() }

@Composable
fun NewUserGuideOverlay(vm: AppViewModel) {
    val guide = vm.newUserGuide
    val step = guide.step
    // The keys make the effect rerun on any navigation, dialog or config change, so leaving a
    // destination triggers the progress check below.
    LaunchedEffect(step, guide.awaitingAction, vm.dialog, vm.currentScreen, vm.activeTab, vm.licenseCache.isActive, vm.aiConfig) {
        if (guide.awaitingAction && vm.dialog == RootDialog.None) {
            when (step) {
                GuideStep.ACTIVATE -> {
                    // Moving to the same step still clears awaitingAction, and prepare returns to
                    // the profile tab, so the step is offered again.
                    if (vm.licenseCache.isActive) guide.moveTo(GuideStep.MODEL) else guide.moveTo(GuideStep.ACTIVATE)
                    guide.prepare(vm)
                }
                GuideStep.MODEL -> {
                    // The step counts as done only with an API key, a non-blank base URL and a
                    // non-blank model.
                    val configured = vm.aiConfig.run { hasApiKey && baseUrl.isNotBlank() && model.isNotBlank() }
                    if (configured) guide.moveTo(GuideStep.CREATE) else guide.moveTo(GuideStep.MODEL)
                    guide.prepare(vm)
                }
                GuideStep.CREATE -> {
                    // Reaching a novel's chapter list advances to OUTLINE; coming back to the
                    // workbench re-shows CREATE; any other screen keeps the guide waiting.
                    if (vm.currentScreen == AppScreen.CHAPTER_LIST && vm.currentNovel() != null) guide.moveTo(GuideStep.OUTLINE)
                    else if (vm.currentScreen == AppScreen.MAIN && vm.activeTab == MainTab.WORKBENCH) guide.moveTo(GuideStep.CREATE)
                }
                // Advances as soon as the outline dialog closes, whether or not it was used.
                GuideStep.OUTLINE -> guide.moveTo(GuideStep.BODY)
                else -> Unit
            }
        }
    }
    // Hidden when finished, while waiting, before the app state is ready or privacy consent is
    // accepted, while any dialog is open, or while an AI failure message is shown.
    if (step == null || guide.awaitingAction || !vm.appStateReady || !vm.privacyConsentAccepted || vm.dialog != RootDialog.None || vm.aiFailureMessage != null) return
    // The step is shown only on the screen holding its target; OUTLINE and BODY use the chapter
    // list.
    val stepVisible = when (step) {
        GuideStep.ACTIVATE, GuideStep.MODEL -> vm.currentScreen == AppScreen.MAIN && vm.activeTab == MainTab.PROFILE
        GuideStep.CREATE -> vm.currentScreen == AppScreen.MAIN && vm.activeTab == MainTab.WORKBENCH
        else -> vm.currentScreen == AppScreen.CHAPTER_LIST
    }
    val bounds = guide.targets[step] ?: return
    if (!stepVisible) return
    BackHandler(enabled = false) { guide.moveTo(null) }
    val density = LocalDensity.current
    // The overlay's own window origin, subtracted to convert window bounds into local coordinates.
    var overlayOffset by remember { mutableStateOf(Offset.Zero) }
    val sourceInteraction = remember { MutableInteractionSource() }
    BoxWithConstraints(
        Modifier.fillMaxSize()
            .navigationBarsPadding()
            .onGloballyPositioned { overlayOffset = it.boundsInWindow().topLeft }
            .clickable(interactionSource = sourceInteraction, indication = null) {}
    ) {
        val padding = with(density) { 6.dp.toPx() }
        // Padded by 6dp and clamped to the overlay; at density 2 with a zero offset, a left bound
        // of 100px becomes 88px.
        val target = Rect(
            (bounds.left - overlayOffset.x - padding).coerceAtLeast(0f),
            (bounds.top - overlayOffset.y - padding).coerceAtLeast(0f),
            (bounds.right - overlayOffset.x + padding).coerceAtMost(constraints.maxWidth.toFloat()),
            (bounds.bottom - overlayOffset.y + padding).coerceAtMost(constraints.maxHeight.toFloat())
        )
        // A target that is clipped away entirely or has zero size draws nothing.
        if (target.width <= 0f || target.height <= 0f) return@BoxWithConstraints
        // A target in the upper half puts the card below it; with maxHeight 2000, a center y of
        // 600 means below.
        val below = target.center.y < constraints.maxHeight / 2f
        val gap = with(density) { 28.dp.toPx() }
        val availableSpace = (if (below) constraints.maxHeight - target.bottom else target.top) - gap
        // The card is 260dp, capped by the space beyond the 28dp gap and never negative. At
        // density 3, with the card below and target.bottom at 700, the space is 2000-700-84=1216,
        // so the height stays 780 and cardY is 784.
        val cardHeight = with(density) { 260.dp.toPx() }.coerceAtMost(availableSpace.coerceAtLeast(0f))
        val cardY = if (below) target.bottom + gap else target.top - gap - cardHeight
        Canvas(Modifier.fillMaxSize()) {
            // With even-odd filling, the inner rounded rect cuts a hole in the dimming layer,
            // leaving the target visible.
            val dimPath = Path().apply {
                fillType = PathFillType.EvenOdd
                addRect(Rect(Offset.Zero, size))
                addRoundRect(RoundRect(target, 20.dp.toPx(), 20.dp.toPx()))
            }
            drawPath(dimPath, Color.Black.copy(alpha = 0.72f))
            drawRoundRect(Color(0xFFFFD54F), target.topLeft, target.size, CornerRadius(20.dp.toPx()), style = Stroke(2.dp.toPx()))
            // The dashed line runs from 4dp off the card edge to 4dp off the target edge.
            val arrowBase = Offset(target.center.x, if (below) target.bottom + 4.dp.toPx() else target.top - 4.dp.toPx())
            val lineEnd = Offset(target.center.x, if (below) cardY - 4.dp.toPx() else cardY + cardHeight + 4.dp.toPx())
            drawLine(Color.White, lineEnd, arrowBase, 2.dp.toPx(), pathEffect = PathEffect.dashPathEffect(floatArrayOf(8.dp.toPx(), 5.dp.toPx())))
            // The two head strokes open away from the target, so the tip points at it.
            val direction = if (below) 1f else -1f
            drawLine(Color.White, arrowBase, arrowBase + Offset(-5.dp.toPx(), direction * 7.dp.toPx()), 2.dp.toPx())
            drawLine(Color.White, arrowBase, arrowBase + Offset(5.dp.toPx(), direction * 7.dp.toPx()), 2.dp.toPx())
        }
        // A transparent hit area over the hole forwards taps to act, the same as the primary
        // button.
        Box(Modifier.offset { IntOffset(target.left.roundToInt(), target.top.roundToInt()) }
            .size(with(density) { target.width.toDp() }, with(density) { target.height.toDp() })
            .clickable { guide.act(vm) })
        // Scrolls so that long descriptions still fit when cardHeight was reduced.
        Column(
            Modifier.offset { IntOffset(0, cardY.roundToInt()) }.fillMaxWidth().padding(horizontal = 24.dp)
                .height(with(density) { cardHeight.toDp() })
                .background(Color(0xFF252735), RoundedCornerShape(20.dp))
                .border(1.dp, Color.White.copy(alpha = 0.25f), RoundedCornerShape(20.dp))
                .verticalScroll(rememberScrollState())
                .padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // Progress uses a 1-based ordinal against the total entry count.
            Text("${step.ordinal + 1} / ${GuideStep.entries.size}  新手引导", color = Color(0xFFFFD54F), fontSize = 12.sp)
            Text(step.title, color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold)
            Text(step.description, color = Color.White.copy(alpha = 0.9f), fontSize = 14.sp, lineHeight = 22.sp)
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                // Skipping persists the finished state, so the guide stays hidden until restart.
                TextButton({ guide.moveTo(null) }) { Text("跳过引导", color = Color.White) }
                TextButton({ guide.act(vm) }) {
                    Text(
                        when {
                            // Matches act, which advances without a dialog when the license is
                            // already active.
                            step == GuideStep.ACTIVATE && vm.licenseCache.isActive -> "已激活，下一步"
                            else -> step.action
                        },
                        color = Color(0xFFFFD54F),
                        fontWeight = FontWeight.Bold
                    )
                }
            }
        }
    }
}
