/*
 * Carries string maps, string lists, nested per-key field maps and a FourDimEvent timeline, which
 * FourDimChapter holds as its delta; every field defaults to empty or zero, so FourDimDelta()
 * builds.
 */
package com.fendatra.novel

data class FourDimDelta(
    val summary: String = "",
    val characters: Map<String, String> = emptyMap(),
    val relationships: Map<String, String> = emptyMap(),
    val plotArcs: Map<String, String> = emptyMap(),
    val foreshadowing: Map<String, String> = emptyMap(),
    val events: List<String> = emptyList(),
    val schemaVersion: Int = 0,
    val characterFields: Map<String, Map<String, String>> = emptyMap(),
    val timeline: List<FourDimEvent> = emptyList(),
    val candidateJson: String = ""
)
