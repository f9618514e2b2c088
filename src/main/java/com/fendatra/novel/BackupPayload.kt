/*
 * Envelope for one backup: persisted state plus export time, app name and format version.
 */
package com.fendatra.novel

data class BackupPayload(
    val appName: String = "大作家AI写小说",
    val version: Int = 1,
    val exportedAt: String,
    val state: PersistedAppState
)
