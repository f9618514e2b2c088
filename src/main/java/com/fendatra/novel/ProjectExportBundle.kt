/*
 * Wraps a list of exported project payloads with a format tag and an export time.
 */
package com.fendatra.novel

data class ProjectExportBundle(
    val format: String = "inkspring_project_bundle_v1",
    val exportedAt: String,
    val projects: List<ProjectExportPayload> = emptyList(),
)
