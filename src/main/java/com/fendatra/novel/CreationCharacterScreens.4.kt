package com.fendatra.novel

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.sp

/**
 * Single-line name prompt. Saving never closes the dialog: a null from onConfirm only clears the
 * error, so closing is left to the caller.
 */
@Composable
private fun CharacterNameDialog(
    title: String,
    initial: String,
    placeholder: String,
    theme: ThemeMode,
    onDismiss: () -> Unit,
    onConfirm: (String) -> String?
){
    // Seeded once from initial; a later change to initial does not reset text already typed in the
    // field.
    var value by remember { mutableStateOf(initial) }
    // Validation message returned by onConfirm; null while the name is accepted.
    var error by remember { mutableStateOf<String?>(null) }

    AlertDialog(
        onDismissRequest = onDismiss,
        containerColor = AppColors.card(theme),
        title = { Text(title, color = AppColors.textPrimary(theme)) },
        text = {
            Column(
                modifier = Modifier
                    .verticalScroll(rememberScrollState())
            ) {
                // Any edit drops the previous error, so a message only ever describes the last
                // value submitted.
                OutlinedTextField(
                    value = value,
                    onValueChange = {
                        value = it
                        error = null
                    },
                    singleLine = true,
                    placeholder = { Text(placeholder, fontSize = 13.sp) },
                    isError = error != null,
                    modifier = Modifier.fillMaxWidth(),
                )
                // Copied to a local because a delegated state property cannot be smart-cast to
                // non-null.
                val currentError = error
                if (currentError != null) {
                    Text(
                        currentError,
                        color = androidx.compose.material3.MaterialTheme.colorScheme.error,
                        fontSize = 12.sp,
                    )
                }
            }
        },
        confirmButton = {
            TextButton(
                onClick = {
                    error = onConfirm(value)
                },
            ) {
                MenuText(value = LABEL_SAVE)
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                MenuText(value = com.fendatra.novel.DISMISS)
            }
        },
    )
}
