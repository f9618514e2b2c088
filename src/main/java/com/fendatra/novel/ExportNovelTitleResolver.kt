package com.fendatra.novel

import androidx.compose.runtime.MutableState

internal typealias ExportNovelTitleResolver = (String) -> Unit

// Selects the novel with the given title, keeping the current selection if none matches.
internal fun exportNovelTitleResolver(
    vm: AppViewModel,
    selectedNovelId: MutableState<String>
): ExportNovelTitleResolver = { title ->
    selectedNovelId.value = vm.novels.firstOrNull { it.title == title }?.id ?: selectedNovelId.value
}
