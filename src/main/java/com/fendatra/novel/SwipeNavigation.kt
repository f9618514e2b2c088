package com.fendatra.novel

import androidx.activity.BackEventCompat
import androidx.activity.compose.PredictiveBackHandler
import androidx.compose.animation.core.animate
import androidx.compose.animation.core.tween
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException
import kotlin.math.abs

val LocalBackPreparation = staticCompositionLocalOf { BackPreparation() }

/**
 * Full-screen swipe-back container: a swipe starting within 40dp of either edge follows the
 * finger and reveals [preview] underneath; releasing past 22% of the width calls [onBack].
 * The system predictive-back gesture drives the same animation.
 */
@Composable
fun SwipeBackLayout(
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    preview: @Composable () -> Unit = {},
    content: @Composable () -> Unit,
) {
    val scope = rememberCoroutineScope()
    // Read through this state when settling, so a commit calls the onBack from the latest
    // recomposition rather than the one captured when the gesture started.
    val latestBack = rememberUpdatedState(onBack)
    val widthPx = remember { mutableFloatStateOf(0f) }
    val offset = remember { mutableFloatStateOf(0f) }
    var settling by remember { mutableStateOf(false) }
    // +1: swipe from the left edge. -1: swipe from the right edge.
    val edgeDirection = remember { mutableFloatStateOf(1f) }

    /** Animates the offset off-screen (when committing) or back home, then calls the latest onBack on commit. */
    suspend fun settle(commit: Boolean) {
        // Re-entrancy guard: a second settle while one is animating returns at once, so onBack
        // fires at most once per settle.
        if (settling) return
        settling = true
        try {
            // Width 1080 from the right edge (-1) gives a target of -1080, fully off-screen to the
            // left.
            val target = if (commit) edgeDirection.floatValue * widthPx.floatValue else 0f
            animate(offset.floatValue, target, animationSpec = tween(220)) { value, _ ->
                offset.floatValue = value
            }
            // onBack runs only after the slide-out finishes, and before the finally block puts the
            // offset back to 0.
            if (commit) latestBack.value.invoke()
        } finally {
            // Never leave the content stuck mid-drag.
            offset.floatValue = 0f
            settling = false
        }
    }

    // Android predictive-back gesture — the same finger tracking as the edge swipe.
    PredictiveBackHandler(enabled = enabled) { progress ->
        if (settling) {
            progress.collect {} // a gesture is already settling; drain and ignore it
            return@PredictiveBackHandler
        }
        try {
            progress.collect { event ->
                // Dragging toward the touched edge from either side is the same navigation.
                edgeDirection.floatValue = if (event.swipeEdge == BackEventCompat.EDGE_RIGHT) -1f else 1f
                offset.floatValue =
                    edgeDirection.floatValue * widthPx.floatValue * event.progress
            }
            // The progress flow completing normally means the system committed the back, so this
            // always slides out and navigates.
            settle(commit = true)
        } catch (_: CancellationException) {
            // Gesture abandoned (e.g. predictive back canceled) — bounce back home.
            offset.floatValue = 0f
            settling = false
        }
    }

    Box(
        modifier = modifier
            .fillMaxSize()
            .clipToBounds()
            .onSizeChanged { widthPx.floatValue = it.width.toFloat() }
            .pointerInput(enabled, settling, widthPx.floatValue) {
                if (!enabled || settling) return@pointerInput
                val edgePx = 40.dp.toPx()
                awaitEachGesture {
                    // The Initial pass sees touches before the content does, and requireUnconsumed
                    // = false lets an edge swipe start even if a child consumed the down.
                    val down = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
                    val edgeSide = when {
                        // At density 2.75 the edge zone is 110px, so on a 1080px-wide screen the
                        // right zone starts at x >= 970.
                        down.position.x <= edgePx -> 1f
                        down.position.x >= size.width - edgePx -> -1f
                        else -> return@awaitEachGesture // gestures not on either edge belong to the screen
                    }
                    var dragging = false
                    while (true) {
                        val event = awaitPointerEvent(PointerEventPass.Initial)
                        // A second pointer means pinch/zoom: abandon the gesture, bouncing back home if dragging.
                        if (event.changes.any { it.id == down.id } && event.changes.size > 1) {
                            if (dragging) {
                                scope.launch { settle(commit = false) }
                            }
                            return@awaitEachGesture
                        }
                        val tracked = event.changes.firstOrNull { it.id == down.id }
                        if (tracked == null) {
                            if (dragging) {
                                scope.launch { settle(commit = false) }
                            }
                            return@awaitEachGesture
                        }
                        // Positive means moving away from the starting edge: a right-edge down at
                        // 1050 moved to 900 gives (900 - 1050) * -1 = 150.
                        val motionX = (tracked.position.x - down.position.x) * edgeSide
                        if (!dragging) {
                            if (!tracked.pressed) return@awaitEachGesture // lifted before moving: a tap, not swipe-back
                            val dx = tracked.position - down.position
                            // Ties go to vertical, so a perfect diagonal never starts a
                            // swipe-back.
                            if (abs(dx.y) > viewConfiguration.touchSlop && abs(dx.y) >= abs(dx.x)) {
                                return@awaitEachGesture // vertical scroll: let the content keep it
                            }
                            // Until this passes, events stay unconsumed and the content keeps
                            // receiving them.
                            if (motionX > viewConfiguration.touchSlop && abs(dx.x) > abs(dx.y)) {
                                dragging = true
                                edgeDirection.floatValue = edgeSide
                            } else continue
                        }
                        // Consumed only once dragging, so the content can't scroll along with the
                        // swipe.
                        tracked.consume()
                        // Dragging back past the start pins the offset at 0 instead of moving the
                        // content toward the other edge.
                        offset.floatValue =
                            motionX.coerceIn(0f, widthPx.floatValue) * edgeSide
                        if (!tracked.pressed) {
                            // With an unknown width of 0, the 0 >= 0 comparison would commit on
                            // any release, hence the width check. At 1080px the threshold is
                            // 237.6px.
                            val commit = widthPx.floatValue > 0f &&
                                abs(offset.floatValue) >= widthPx.floatValue * 0.22f
                            scope.launch { settle(commit) }
                            return@awaitEachGesture
                        }
                    }
                }
            },
    ) {
        if (offset.floatValue != 0f) {
            val progress = if (widthPx.floatValue > 0f) {
                (abs(offset.floatValue) / widthPx.floatValue).coerceIn(0f, 1f)
            } else 0f
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    // The preview rests behind the content; keep it out of the a11y tree.
                    .clearAndSetSemantics {}
                    .graphicsLayer {
                        // Subtle parallax: the preview trails by 18% of the width until fully revealed.
                        translationX = -edgeDirection.floatValue * widthPx.floatValue * 0.18f * (1f - progress)
                        // Alpha rises linearly from 0.75 to 1 as the progress goes from 0 to 1.
                        alpha = 0.75f + 0.25f * progress
                    },
            ) { preview() }
        }
        Box(
            modifier = Modifier
                .fillMaxSize()
                .graphicsLayer {
                    translationX = offset.floatValue
                    shadowElevation = if (offset.floatValue != 0f) 12.dp.toPx() else 0f
                },
        ) { content() }
        // Declared last, so it sits above the content and receives touches first.
        if (settling) {
            // Swallow touches while settling so a mid-animation tap can't land.
            Box(
                modifier = Modifier.fillMaxSize().pointerInput(Unit) {
                    awaitPointerEventScope {
                        while (true) {
                            awaitPointerEvent().changes.forEach { it.consume() }
                        }
                    }
                },
            )
        }
    }
}
