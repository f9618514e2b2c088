/*
 * Wraps the app in HoroTheme and a background Surface, both driven by the model's theme mode; only
 * ThemeMode.DARK selects the dark theme.
 */
@file:JvmName("MainActivityKt")

package com.fendatra.novel

import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import com.fendatra.novel.ui.theme.HoroTheme

@Composable
internal fun MainContent(model: AppViewModel) {
    val darkTheme = model.themeMode == ThemeMode.DARK
    HoroTheme(darkTheme = darkTheme) {
        Surface(color = AppColors.background(model.themeMode)) {
            HoroApp(model)
        }
    }
}
