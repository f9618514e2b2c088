/*
 * Lays out the consent gate inside a caller's column: a heading and intro text, a row of tappable
 * document chips, an agreement checkbox, and accept and decline buttons. The caller owns both
 * state holders. Tapping a chip writes that document to previewDocument. The checkbox, its label
 * and the accept button all share agreed. Accepting calls vm.acceptPrivacyConsent only once agreed
 * is true, while declining finishes the host activity found from context.
 */
package com.fendatra.novel

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The ColumnScope receiver means this can only be called inside a column, so each element stacks
 * in the caller's column.
 */
@Composable
internal fun ColumnScope.PrivacyConsentGatewayContent(
    vm: AppViewModel,
    documents: List<AboutDocument>,
    previewDocument: MutableState<AboutDocument?>,
    agreed: MutableState<Boolean>,
    context: Context
) {
                Text("服务协议与隐私政策", color = AppColors.textPrimary(vm.themeMode), fontSize = 17.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(8.dp))
                Text("欢迎使用「大作家AI写小说」。请在使用前仔细阅读并同意以下条款，我们会在您同意后再处理设备信息等必要数据。", color = AppColors.textSecondary(vm.themeMode), fontSize = 11.sp, lineHeight = 18.sp)
                Spacer(Modifier.height(12.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    // Builds one chip per document in list order. An empty list leaves an empty
                    // row.
                    documents.forEach { document ->
                        Box(
                            modifier = Modifier
                                .clip(RoundedCornerShape(10.dp))
                                .background(AppColors.soft(vm.themeMode))
                                .clickable { previewDocument.value = document }
                                .padding(horizontal = 10.dp, vertical = 6.dp)
                        ) {
                            Text("《${document.title}》", color = Color(0xFF165DFF), fontSize = 11.sp)
                        }
                    }
                }
                Spacer(Modifier.height(12.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(checked = agreed.value, onCheckedChange = { agreed.value = it })
                    // The label toggles the same state as the checkbox, so tapping either one
                    // flips agreement.
                    Text(
                        "我已阅读并同意上述全部协议",
                        color = AppColors.textSecondary(vm.themeMode),
                        fontSize = 11.sp,
                        modifier = Modifier.clickable { agreed.value = !agreed.value }
                    )
                }
                Spacer(Modifier.height(4.dp))
                GradientButton(
                    "同意并继续",
                    modifier = Modifier
                        .fillMaxWidth()
                        .alpha(if (agreed.value) 1f else 0.4f)
                ) { if (agreed.value) vm.acceptPrivacyConsent() }
                Spacer(Modifier.height(8.dp))
                SecondaryButton("不同意并退出", vm.themeMode, Modifier.fillMaxWidth()) {
                    // If findActivity returns null, the tap does nothing.
                    findActivity(context)?.finish()
                }
}
