package com.fendatra.novel

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** The licence dialog's status card: state, product, expiry, last verification and unbinds. */
@Composable
fun LicenseStatusCardContent(vm: AppViewModel) {
    val cache = vm.licenseCache
    val (status, color) = when {
        cache.isActive -> "已激活" to Color(0xFF00B42A)
        cache.hasLicense && cache.isExpired -> "已到期" to Color(0xFFF53F3F)
        cache.hasLicense -> "待校验" to Color(0xFFFF7D00)
        else -> "未激活" to Color(0xFFF53F3F)
    }
    Column(Modifier.fillMaxWidth().padding(12.dp)) {
        Text("授权状态", color = AppColors.textPrimary(vm.themeMode), fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(6.dp))
        LicenseInfoRow("状态", status, vm.themeMode, color)
        LicenseInfoRow("产品", cache.productName.ifBlank { "-" }, vm.themeMode)
        LicenseInfoRow("到期时间", cache.expiresAt.ifBlank { "-" }, vm.themeMode)
        LicenseInfoRow("最近校验", cache.lastVerifiedAt.ifBlank { "-" }, vm.themeMode)
        LicenseInfoRow("解绑次数", "${cache.unbindUsed} / ${cache.maxUnbinds}", vm.themeMode)
    }
}

/** The licence dialog's device card: the bound key, the device name and this device's fingerprint. */
@Composable
fun DeviceInfoCardContent(vm: AppViewModel) {
    val cache = vm.licenseCache
    Column(Modifier.fillMaxWidth().padding(12.dp)) {
        Text("设备信息", color = AppColors.textPrimary(vm.themeMode), fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(6.dp))
        LicenseInfoRow("License Key", cache.licenseKey.ifBlank { "-" }, vm.themeMode)
        LicenseInfoRow("设备名称", cache.deviceName.ifBlank { vm.licenseService.getDefaultDeviceName() }, vm.themeMode)
        LicenseInfoRow("设备指纹", cache.deviceFingerprint.ifBlank { vm.licenseService.getDeviceFingerprint() }, vm.themeMode)
    }
}

@Composable
private fun LicenseInfoRow(label: String, value: String, themeMode: ThemeMode, valueColor: Color = AppColors.textSecondary(themeMode)) {
    Row(Modifier.fillMaxWidth().padding(vertical = 2.dp)) {
        Text(label, Modifier.width(72.dp), color = AppColors.textTertiary(themeMode), fontSize = 11.sp)
        Text(value, Modifier.weight(1f), color = valueColor, fontSize = 11.sp)
    }
}
