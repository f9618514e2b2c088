package com.fendatra.novel

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

/** Hosts [LoginDialogCardContent] for [RootDialog.Login]; the form fields live here. */
@Composable
internal fun LoginDialog(vm: AppViewModel) {
    val isRegister = remember { mutableStateOf(false) }
    val phone = remember { mutableStateOf("") }
    val code = remember { mutableStateOf("") }
    val nickname = remember { mutableStateOf("") }
    val agreed = remember { mutableStateOf(false) }
    Dialog(onDismissRequest = LoginDialogCloseAction(vm), properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Column(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp, vertical = 24.dp)
                .clip(RoundedCornerShape(20.dp))
                .background(AppColors.card(vm.themeMode))
                .verticalScroll(rememberScrollState())
                .padding(20.dp)
        ) {
            LoginDialogCardContent(
                vm,
                isRegister.value,
                { isRegister.value = it },
                phone.value,
                LoginDialogPhoneChange(phone),
                code.value,
                LoginDialogCodeChange(code),
                nickname.value,
                LoginDialogNicknameChange(nickname),
                agreed.value,
                LoginDialogAgreedChange(agreed)
            )
        }
    }
}
