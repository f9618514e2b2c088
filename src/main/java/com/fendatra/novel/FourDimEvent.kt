/*
 * One timeline entry with time, place, mode, evidence and FourDimFact changes; it has no defaults,
 * so every field must be passed.
 */
package com.fendatra.novel

data class FourDimEvent(
    val id: String,
    val description: String,
    val storyTime: String,
    val timeKind: String,
    val location: String,
    val narrativeMode: String,
    val evidence: List<String>,
    val changes: List<FourDimFact>
)
