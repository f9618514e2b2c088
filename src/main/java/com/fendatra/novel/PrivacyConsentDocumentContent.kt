/*
 * Renders the detail pane for one AboutDocument inside a column: a header row with the title and a
 * close icon, then the summary, a divider, and the full content in a DetailTextCard. The
 * previewDocument state is owned by the caller, and this pane only writes to it when it clears it.
 * Every color is looked up from AppColors using vm.themeMode.
 */
package com.fendatra.novel

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun ColumnScope.PrivacyConsentDocumentDetail(
    document: AboutDocument,
    vm: AppViewModel,
    previewDocument: MutableState<AboutDocument?>,
) {
    // SpaceBetween pushes the title to the left edge and the close icon to the right edge, and
    // CenterVertically lines up the 16sp bold title with the icon.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(document.title, color = AppColors.textPrimary(vm.themeMode), fontSize = 16.sp, fontWeight = FontWeight.Bold)
        Icon(
            Icons.Default.Close,
            contentDescription = null,
            modifier = Modifier.clickable { previewDocument.value = null },
            tint = AppColors.textSecondary(vm.themeMode),
        )
    }
    Spacer(Modifier.height(8.dp))
    // The summary uses a smaller 11sp font with an 18sp line height, so summaries that wrap stay
    // spaced apart.
    Text(document.summary, color = AppColors.textSecondary(vm.themeMode), fontSize = 11.sp, lineHeight = 18.sp)
    Spacer(Modifier.height(10.dp))
    HorizontalDivider(color = AppColors.divider(vm.themeMode))
    Spacer(Modifier.height(10.dp))
    DetailTextCard("", document.content, vm.themeMode)
}
