package com.fendatra.novel

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale

/** Word counts of ten thousand and more are shown in 万 with one decimal, smaller ones as they are. */
fun formatTotalWords(words: Int): String =
    if (words >= 10_000) String.format(Locale.ROOT, "%.1f万", words / 10_000.0) else words.toString()

/** Profile tab: the account, the writing metrics and the entries to settings, backup and documents. */
@Composable
fun ProfileScreen(vm: AppViewModel) {
    val theme = vm.themeMode
    LazyColumn(
        Modifier.fillMaxSize().background(AppColors.background(theme)),
        contentPadding = PaddingValues(start = 16.dp, end = 16.dp, bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        item { HeaderBar("个人中心", false, NoOpAction, theme, vm::toggleTheme) }
        item {
            val profile = vm.profile
            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(16.dp),
                colors = CardDefaults.cardColors(containerColor = AppColors.card(theme))
            ) {
                Row(Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
                    Box(
                        Modifier.size(48.dp).clip(CircleShape).background(CoverPreset.BLUE_PURPLE.brush()),
                        contentAlignment = Alignment.Center
                    ) {
                        Text(profile.nickname.take(1), color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                    }
                    Spacer(Modifier.width(12.dp))
                    Column(Modifier.weight(1f)) {
                        Text(profile.nickname, color = AppColors.textPrimary(theme), fontSize = 16.sp, fontWeight = FontWeight.Bold)
                        Text(
                            if (profile.isLoggedIn) profile.phone else "未登录",
                            color = AppColors.textTertiary(theme),
                            fontSize = 11.sp
                        )
                    }
                }
            }
        }
        item { ProfileMetricsItem(vm) }
        item { SectionHeader("设置", "", theme) }
        item {
            Box(Modifier.guideTarget(vm, GuideStep.ACTIVATE)) {
                ListTileCard("软件授权", if (vm.licenseCache.isActive) "已激活" else "未激活", theme) { vm.openSoftwareLicense() }
            }
        }
        item {
            Box(Modifier.guideTarget(vm, GuideStep.MODEL)) {
                ListTileCard("大模型设置", vm.aiConfig.model, theme) { vm.openModelSettings() }
            }
        }
        item { ListTileCard("备份与恢复", "", theme, exportBackupManagerAction(vm)) }
        item { ListTileCard("登录 / 注册", if (vm.profile.isGuest) "游客模式" else "", theme) { vm.dialog = RootDialog.Login } }
        item { ListTileCard("深色模式", if (theme == ThemeMode.DARK) "已开启" else "已关闭", theme, vm::toggleTheme) }
        item { ListTileCard("重新开始新手引导", "", theme) { vm.newUserGuide.restart(vm) } }
        item { SectionHeader("关于", "", theme) }
        item { ListTileCard("关于我们", "", theme) { vm.currentScreen = AppScreen.ABOUT_US } }
        item { ListTileCard(serviceAgreementDocument.title, "", theme) { vm.currentScreen = AppScreen.SERVICE_AGREEMENT } }
        item { ListTileCard(privacyPolicyDocument.title, "", theme) { vm.currentScreen = AppScreen.PRIVACY_POLICY } }
        item { ListTileCard(disclaimerDocument.title, "", theme) { vm.currentScreen = AppScreen.DISCLAIMER } }
    }
}
