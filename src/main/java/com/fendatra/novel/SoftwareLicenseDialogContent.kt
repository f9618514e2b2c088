/*
 * Builds the body of a software license activation dialog in Compose: a header with a close icon,
 * fields for the license key and the device name, a status card and a device card, a progress row,
 * a status line and four action buttons. The class holds no screen state of its own. It reads
 * MutableState objects passed in by the caller while composing, so any change to them recomposes
 * this content. The same states, together with the coroutine scope, are passed to the action
 * objects behind the buttons.
 */
package com.fendatra.novel

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Security
import androidx.compose.material.icons.filled.WorkspacePremium
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope

/**
 * Each constructor value is a reference shared with whoever created this object, so the loading
 * flag, status text, key, device name and API base seen here are the same instances the caller
 * owns.
 */
class SoftwareLicenseDialogContent(
    private val licenseKey: MutableState<String>,
    private val vm: AppViewModel,
    private val cached: LicenseCache,
    private val deviceName: MutableState<String>,
    private val context: Context,
    private val loading: MutableState<Boolean>,
    private val statusText: MutableState<String>,
    private val scope: CoroutineScope,
    private val apiBase: MutableState<String>,
    private val focusManager: FocusManager
) {
    @Composable
    fun ColumnScope.Content() {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // A weight of 1f gives the title column all the width left after the close icon, so
            // the long subtitle wraps rather than pushing the icon out of the row.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = "软件授权激活",
                    color = AppColors.textPrimary(vm.themeMode),
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold
                )
                Text(
                    text = "流程参照 PC 版，支持激活、校验、解绑和打开购买页。",
                    color = AppColors.textSecondary(vm.themeMode),
                    fontSize = 11.sp
                )
            }
            // The close click handler is built by softwareLicenseCloseAction from the view model
            // and context each time the header composes.
            Icon(
                imageVector = Icons.Default.Close,
                contentDescription = null,
                modifier = Modifier.clickable(onClick = softwareLicenseCloseAction(vm, context)),
                tint = AppColors.textSecondary(vm.themeMode)
            )
        }
        Spacer(Modifier.height(12.dp))
        // Reading licenseKey.value during composition subscribes this content to it, so each edit
        // recomposes and the field shows the new text.
        val s = licenseKey.value
        // Keying remember on the state object keeps one change callback across recompositions; it
        // is rebuilt only when a different MutableState instance is passed in.
        val function = remember(licenseKey) { softwareLicenseKeyChange(licenseKey) }
        // The key field is enabled only when the cached license is not active and no request is
        // loading. For example, isActive false with loading true gives enabled false.
        InputCard(
            value = s,
            onValueChange = function,
            placeholder = "请输入支付后获得的 License Key",
            themeMode = vm.themeMode,
            leadingIcon = Icons.Default.Security,
            enabled = !cached.isActive && !loading.value
        )
        Spacer(Modifier.height(10.dp))
        val s1 = deviceName.value
        val function1 = remember(deviceName) { softwareLicenseDeviceNameChange(deviceName) }
        // No enabled value is passed here, so whether the device name can be edited is left to
        // InputCard's default rather than to the license or loading state.
        InputCard(
            value = s1,
            onValueChange = function1,
            placeholder = "设备名称",
            themeMode = vm.themeMode
        )
        Spacer(Modifier.height(12.dp))
        // The status card and the device card read only the view model and take no state from this
        // class.
        Card(
            shape = RoundedCornerShape(18.dp),
            colors = CardDefaults.cardColors(containerColor = AppColors.soft(vm.themeMode))
        ) {
            LicenseStatusCardContent(vm = vm)
        }
        Spacer(Modifier.height(12.dp))
        Card(
            shape = RoundedCornerShape(18.dp),
            colors = CardDefaults.cardColors(containerColor = AppColors.soft(vm.themeMode))
        ) {
            DeviceInfoCardContent(vm = vm)
        }
        Spacer(Modifier.height(10.dp))
        // The spinner row and its trailing spacer sit inside one if, so both appear and vanish
        // together as loading.value flips.
        if (loading.value) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                CircularProgressIndicator(
                    modifier = Modifier.size(18.dp),
                    color = Color(0xFF165DFF),
                    strokeWidth = 2.dp
                )
                Text(
                    text = "正在处理授权请求...",
                    color = AppColors.textSecondary(vm.themeMode),
                    fontSize = 11.sp
                )
            }
            Spacer(Modifier.height(10.dp))
        }
        // The status line is composed on every pass, even when loading is shown above it or the
        // text is empty.
        Text(
            text = statusText.value,
            color = AppColors.textSecondary(vm.themeMode),
            fontSize = 11.sp,
            lineHeight = 18.sp
        )
        Spacer(Modifier.height(12.dp))
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Both buttons in this row get action objects built from the same shared states, and
            // their 1f weights split the row width evenly between them.
            GradientButton(
                text = "激活授权",
                icon = Icons.Default.Check,
                modifier = Modifier.weight(1f),
                onClick = ActivateLicenseAction(
                    scope = scope,
                    loading = loading,
                    context = context,
                    vm = vm,
                    licenseKey = licenseKey,
                    deviceName = deviceName,
                    apiBase = apiBase,
                    statusText = statusText
                )
            )
            SecondaryButton(
                text = "校验授权",
                themeMode = vm.themeMode,
                modifier = Modifier.weight(1f),
                onClick = LicenseVerifyAction(
                    scope = scope,
                    loading = loading,
                    context = context,
                    vm = vm,
                    licenseKey = licenseKey,
                    deviceName = deviceName,
                    apiBase = apiBase,
                    statusText = statusText
                )
            )
        }
        Spacer(Modifier.height(10.dp))
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Unbind is the only action that also receives the focus manager, next to the scope,
            // loading flag, key, device name, API base and status states.
            SecondaryButton(
                text = "解绑当前设备",
                themeMode = vm.themeMode,
                modifier = Modifier.weight(1f),
                onClick = LicenseUnbindAction(
                    scope = scope,
                    loading = loading,
                    context = context,
                    vm = vm,
                    apiBase = apiBase,
                    focusManager = focusManager,
                    licenseKey = licenseKey,
                    deviceName = deviceName,
                    statusText = statusText
                )
            )
            // The purchase action is built from the view model alone and gets none of the form or
            // loading states.
            GradientButton(
                text = "购买授权",
                icon = Icons.Default.WorkspacePremium,
                modifier = Modifier.weight(1f),
                onClick = OpenLicensePortalAction(vm = vm)
            )
        }
        Spacer(Modifier.height(10.dp))
        // The divider uses the tertiary text color at 20 percent alpha to separate the buttons
        // from the closing note.
        HorizontalDivider(color = AppColors.textTertiary(vm.themeMode).copy(alpha = 0.2f))
        Spacer(Modifier.height(10.dp))
        Text(
            text = "说明：首次激活会绑定当前设备，后续进入这里可随时校验授权状态。更换设备前请先解绑。",
            color = AppColors.textSecondary(vm.themeMode),
            fontSize = 10.sp,
            lineHeight = 16.sp
        )
    }
}
