package com.fendatra.novel

/**
 * One field value for an entity, linked to its event and evidence.
 */
data class FourDimFact(
    val id: String,
    val category: String,
    val entity: String,
    val field: String,
    val value: String,
    val eventId: String,
    val evidence: List<String>,
)
