/*
 * Renders the login dialog card's body inside a column: a title row with a close icon, tabs that
 * switch between code login and registration, phone and code inputs, a primary button, a
 * guest-mode button and the agreement checkbox. The caller owns every field value and the register
 * and agreed flags. This composable only reads them and reports edits through the matching setter
 * callbacks. Both buttons check agreed first; when it is false they show a short toast and run no
 * action.
 */
package com.fendatra.novel

import android.widget.Toast
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material.icons.filled.Save
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun ColumnScope.LoginDialogCardContent(
    vm: AppViewModel,
    isRegister: Boolean,
    setRegister: (Boolean) -> Unit,
    phone: String,
    setPhone: (String) -> Unit,
    code: String,
    setCode: (String) -> Unit,
    nickname: String,
    setNickname: (String) -> Unit,
    agreed: Boolean,
    setAgreed: (Boolean) -> Unit
) {
    val context = LocalContext.current
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
        Text("大作家AI写小说", color = AppColors.textPrimary(vm.themeMode), fontSize = 18.sp, fontWeight = FontWeight.Bold)
        Icon(Icons.Default.Close, null, Modifier.clickable(onClick = LoginDialogCloseAction(vm)), tint = AppColors.textSecondary(vm.themeMode))
    }
    Spacer(Modifier.height(8.dp))
    // The selected index is 1 when isRegister is true and 0 otherwise. Picking tab 1 sets register
    // mode, and picking tab 0 clears it.
    SegmentedTabs(
        tabs = listOf("验证码登录", "注册新账号"),
        selectedIndex = if (isRegister) 1 else 0,
        onTabSelected = { index -> setRegister(index == 1) },
        themeMode = vm.themeMode
    )
    Spacer(Modifier.height(12.dp))
    InputCard(phone, setPhone, "请输入手机号码", vm.themeMode, leadingIcon = Icons.Default.Phone)
    Spacer(Modifier.height(10.dp))
    InputCard(code, setCode, "验证码（测试模式免输入）", vm.themeMode, leadingIcon = Icons.Default.Save)
    // The nickname field appears only in register mode, but its value is still passed to the
    // submit action in login mode.
    if (isRegister) {
        Spacer(Modifier.height(10.dp))
        InputCard(nickname, setNickname, "设置您的写作笔名", vm.themeMode)
    }
    Spacer(Modifier.height(10.dp))
    GradientButton(if (isRegister) "注册并开启 AI 写作" else "立即登录创作", icon = Icons.Default.Check) {
        if (!agreed) {
            Toast.makeText(context, "请先勾选用户协议与隐私政策", Toast.LENGTH_SHORT).show()
        } else {
            // Builds the submit action from the current agreed, phone and nickname values wrapped
            // in new state holders, then invokes it at once through the trailing call.
            LoginDialogSubmitAction(vm, mutableStateOf(agreed), mutableStateOf(phone), mutableStateOf(nickname))()
        }
    }
    Spacer(Modifier.height(8.dp))
    // Mirrors the submit gate with the branches swapped: the guest action runs only after the
    // agreement is ticked.
    SecondaryButton("游客体验模式（免登录，仅本地存稿）", vm.themeMode) {
        if (agreed) {
            LoginDialogGuestLoginAction(vm, mutableStateOf(agreed))()
        } else {
            Toast.makeText(context, "请先勾选用户协议与隐私政策", Toast.LENGTH_SHORT).show()
        }
    }
    Spacer(Modifier.height(8.dp))
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Ticking writes through setAgreed, and both buttons see the new value on the next
        // recomposition.
        Checkbox(agreed, onCheckedChange = setAgreed)
        Text("我已阅读并同意用户协议与隐私政策。", color = AppColors.textSecondary(vm.themeMode), fontSize = 10.sp)
    }
}
