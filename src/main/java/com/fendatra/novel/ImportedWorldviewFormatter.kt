/*
 * Renders an export setting as its name on one line, then its content.
 */
package com.fendatra.novel

internal object ImportedWorldviewFormatter : (ProjectExportSetting) -> CharSequence {
    override fun invoke(setting: ProjectExportSetting): CharSequence = buildString {
        appendLine(setting.name)
        append(setting.content)
    }
}
