package com.fendatra.novel

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
private fun CharacterMenuItem(
    text: String,
    theme: ThemeMode,
    centered: Boolean = true,
    onClick: () -> Unit
) {
    // Clickable is applied before padding, so the 20dp vertical padding is part of the tap area.
    Text(
        text = text,
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(vertical = 20.dp),
        color = AppColors.textSecondary(theme),
        fontSize = 18.sp,
        textAlign = if (centered) TextAlign.Center else TextAlign.Start
    )
}

@Composable
private fun CharacterInput(
    value: String,
    placeholder: String,
    theme: ThemeMode,
    modifier: Modifier = Modifier,
    singleLine: Boolean = false,
    fontSize: Int = 18,
    bold: Boolean = false,
    onChange: (String) -> Unit
) {
    // fillMaxWidth comes after the caller's modifier, so the field always spans the full width it
    // is given.
    BasicTextField(
        value = value,
        onValueChange = onChange,
        modifier = modifier.fillMaxWidth().heightIn(min = 32.dp),
        textStyle = TextStyle(
            color = AppColors.textPrimary(theme),
            fontSize = fontSize.sp,
            fontWeight = if (bold) FontWeight.Bold else FontWeight.Normal
        ),
        singleLine = singleLine,
        cursorBrush = SolidColor(CharacterBlue),
        decorationBox = { inner ->
            Box(
                modifier = Modifier,
                contentAlignment = Alignment.TopStart
            ) {
                // Placeholder shown only while the field is empty
                if (value.isEmpty()) {
                    // Same font size as the typed text, so the placeholder lines up with it.
                    Text(
                        text = placeholder,
                        color = AppColors.textTertiary(theme),
                        fontSize = fontSize.sp
                    )
                }
                // Drawn after the placeholder so the editable text sits on top in the Box, and it
                // is always drawn so the cursor shows even when empty.
                inner()
            }
        }
    )
}

private val CharacterBlue = Color(0xFF2176F5)
