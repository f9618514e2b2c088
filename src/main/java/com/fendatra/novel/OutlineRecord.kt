/*
 * Pairs a persisted outline material with the sort index it is stored under.
 */
package com.fendatra.novel

internal data class OutlineRecord(
    val material: PersistedOutlineMaterial,
    val sortIndex: Int
)
