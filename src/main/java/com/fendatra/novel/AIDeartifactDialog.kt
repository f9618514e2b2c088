package com.fendatra.novel

import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import kotlin.math.roundToInt

/** Host of RootDialog.AIDeartifact: one chapter with review, or a range written back directly. */
@Composable
internal fun AIDeartifactDialog(vm: AppViewModel) {
    val novel = vm.currentNovel() ?: return
    val context = LocalContext.current
    val maxChapter = novel.volumes.flatMap { it.chapters }.maxOfOrNull { it.order } ?: 0
    val safeMaxChapter = maxChapter.coerceAtLeast(1)
    val startChapterText = remember { mutableStateOf("") }
    val endChapterText = remember { mutableStateOf("") }
    val selectedMode = remember { mutableStateOf(AIDeartifactMode.STANDARD) }
    val contentTopY = remember { mutableFloatStateOf(0f) }
    val reviewTopY = remember { mutableFloatStateOf(0f) }
    // Empty fields mean the first and the last chapter; ordering and clamping are the view model's.
    val startChapter = startChapterText.value.toIntOrNull() ?: 1
    val endChapter = endChapterText.value.toIntOrNull() ?: safeMaxChapter
    val isBatchMode = minOf(startChapter, endChapter).coerceIn(1, safeMaxChapter) !=
        maxOf(startChapter, endChapter).coerceIn(1, safeMaxChapter)
    val scrollState = rememberScrollState()
    val review = vm.aiDeartifactReview
    // Brings a new review draft into view.
    LaunchedEffect(review) {
        if (review != null) {
            scrollState.animateScrollTo(AIDeartifactOffsetLambda(reviewTopY, contentTopY)().roundToInt())
        }
    }
    ToolDialogFrame(vm.themeMode, AIDeartifactCancelAction(vm), scrollState) {
        AIDeartifactDialogContent(
            vm, novel, review, isBatchMode, maxChapter, startChapter, endChapter, safeMaxChapter,
            startChapterText, endChapterText, selectedMode, contentTopY, reviewTopY, context
        )
    }
}
