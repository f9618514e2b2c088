/*
 * Provides two design-time previews of the whole app, a light workbench and a dark editor. Each
 * builds a fresh view model, sets its fields, then wraps the app in the matching theme.
 */
package com.fendatra.novel

import android.app.Application
import androidx.compose.runtime.Composable
import androidx.compose.ui.tooling.preview.Preview
import com.fendatra.novel.ui.theme.HoroTheme

@Preview
@Composable
private fun WorkbenchLightPreview() {
    val viewModel = AppViewModel(Application())
    viewModel.themeMode = ThemeMode.LIGHT
    viewModel.activeTab = MainTab.WORKBENCH
    viewModel.currentScreen = AppScreen.MAIN
    HoroTheme(darkTheme = false) {
        HoroApp(viewModel)
    }
}

@Preview
@Composable
private fun EditorDarkPreview() {
    val viewModel = AppViewModel(Application())
    viewModel.themeMode = ThemeMode.DARK
    viewModel.currentScreen = AppScreen.EDITOR
    viewModel.selectedNovelId = viewModel.novels.firstOrNull()?.id ?: ""
    // Picks the first chapter of the first novel's first volume; any missing level yields an empty
    // id.
    viewModel.selectedChapterId = viewModel.novels.firstOrNull()
        ?.volumes
        ?.firstOrNull()
        ?.chapters
        ?.firstOrNull()
        ?.id
        .orEmpty()
    HoroTheme(darkTheme = true) {
        HoroApp(viewModel)
    }
}
