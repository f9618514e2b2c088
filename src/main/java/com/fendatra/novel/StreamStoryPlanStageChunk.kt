/*
 * Appends a streamed story-plan chunk and updates the draft on every call. It persists only once
 * the text has grown by STORY_PLAN_STREAM_PERSIST_INTERVAL since the last save.
 */
package com.fendatra.novel

import kotlin.jvm.internal.Ref

internal fun AppViewModel.persistStoryPlanChunk(
    chunk: String,
    builder: StringBuilder,
    lastPersistedLength: Ref.IntRef,
    baseDraft: StoryPlanDraft,
    statusText: String,
) {
    builder.append(chunk)
    val forcePersist = builder.length - lastPersistedLength.element >= STORY_PLAN_STREAM_PERSIST_INTERVAL
    setStoryPlanDraft(baseDraft.copy(streamText = builder.toString(), statusText = statusText), persist = forcePersist)
    // The saved length is recorded so the next interval counts from this point.
    if (forcePersist) lastPersistedLength.element = builder.length
}
