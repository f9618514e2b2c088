/*
 * Lazy-list item that renders one novel by handing it to LibraryNovelCard.
 */
package com.fendatra.novel

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Composable
fun LazyItemScope.LibraryNovelItem(vm: AppViewModel, novel: Novel) {
    LibraryNovelCard(vm, novel)
}
