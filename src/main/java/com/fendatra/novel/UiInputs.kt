/*
 * Text inputs and a picker, each drawn as a soft rounded card in the current ThemeMode. Every text
 * input delegates to the private PlainTextInput, a borderless BasicTextField that draws its own
 * placeholder. The inputs differ only in the card around that field, its sizing, its keyboard
 * options and its masking. SelectionDropdown keeps its open/closed flag in remembered state and
 * builds each option's click handler with selectionDropdownOnSelect. The last two composables are
 * a field label and a help row whose link is handed to the caller's onOpenUrl.
 */
package com.fendatra.novel

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.isSpecified
import androidx.compose.ui.unit.sp

/**
 * This keyboard preset is for URL fields, with autocorrect off so typed addresses are not
 * rewritten.
 */
val UrlKeyboardOptions = KeyboardOptions(autoCorrectEnabled = false, keyboardType = KeyboardType.Uri)
/**
 * This is the plain-text keyboard, also with autocorrect off.
 */
val PlainTextKeyboardOptions = KeyboardOptions(autoCorrectEnabled = false, keyboardType = KeyboardType.Text)

/** Borderless text field with a placeholder, shared by the inputs below. */
@Composable
private fun PlainTextInput(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    themeMode: ThemeMode,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    singleLine: Boolean = true,
    fontSize: Int = 14,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    visualTransformation: VisualTransformation = VisualTransformation.None
) {
    // The field and the placeholder both use a line height of 1.6 times the font size, so they
    // share the same line spacing. For example, the default 14 gives 22.4sp.
    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier,
        enabled = enabled,
        singleLine = singleLine,
        textStyle = TextStyle(color = AppColors.textPrimary(themeMode), fontSize = fontSize.sp, lineHeight = (fontSize * 1.6f).sp),
        keyboardOptions = keyboardOptions,
        visualTransformation = visualTransformation,
        cursorBrush = SolidColor(Color(0xFF165DFF)),
        decorationBox = { inner ->
            Box {
                // The placeholder shows only while value is exactly empty, so a single space hides
                // it. It is drawn first, so the editable text lies over it in the same Box.
                if (value.isEmpty()) {
                    Text(placeholder, color = AppColors.textTertiary(themeMode), fontSize = fontSize.sp, lineHeight = (fontSize * 1.6f).sp)
                }
                // inner() is the editable text and cursor; if the decoration box does not call it,
                // no text is shown.
                inner()
            }
        }
    )
}

/** Single-line input on a soft rounded card, with an optional leading icon. */
@Composable
fun InputCard(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    themeMode: ThemeMode,
    leadingIcon: ImageVector? = null,
    enabled: Boolean = true,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default
) {
    // clip comes before background so the soft fill is rounded, and the 12dp padding sits inside
    // that fill around the icon and the field.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(AppColors.soft(themeMode))
            .padding(horizontal = 12.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The 18dp icon and its 8dp gap appear together, and only when an icon is passed;
        // otherwise the field starts at the padding.
        if (leadingIcon != null) {
            Icon(leadingIcon, null, Modifier.size(18.dp), tint = AppColors.textTertiary(themeMode))
            Spacer(Modifier.width(8.dp))
        }
        // weight(1f) makes the field fill the row width left after the optional icon. Single-line
        // and 14sp come from PlainTextInput's defaults.
        PlainTextInput(value, onValueChange, placeholder, themeMode, Modifier.weight(1f), enabled, keyboardOptions = keyboardOptions)
    }
}

/**
 * Multi-line input on a soft rounded card. `height` fixes the height; otherwise `minHeight` is the
 * least height (callers may add a weight through `modifier`). Long text scrolls inside.
 */
@Composable
fun MultiLineInput(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    themeMode: ThemeMode,
    modifier: Modifier = Modifier,
    height: Dp = Dp.Unspecified,
    singleLine: Boolean = false,
    minHeight: Dp = Dp.Unspecified,
    fontSize: Int = 14
) {
    // The caller's modifier comes first, so any weight or outer sizing it carries applies before
    // the width and height rules added here. If height and minHeight are both Unspecified,
    // heightIn sets no lower bound and the box wraps its content.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .then(if (height.isSpecified) Modifier.height(height) else Modifier.heightIn(min = minHeight))
            .clip(RoundedCornerShape(12.dp))
            .background(AppColors.soft(themeMode))
            .padding(12.dp)
    ) {
        // fillMaxSize makes the field fill the card inside its padding, so a fixed height also
        // bounds the text area.
        PlainTextInput(value, onValueChange, placeholder, themeMode, Modifier.fillMaxSize(), singleLine = singleLine, fontSize = fontSize)
    }
}

/**
 * API key input: masked unless `showKey`, with an eye icon to toggle. Callers name the toggle
 * `onToggleShow` or `onToggleShowKey`. `isError` draws a red border.
 */
@Composable
fun KeyInputRow(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    showKey: Boolean,
    onToggleShow: () -> Unit = {},
    themeMode: ThemeMode,
    isError: Boolean = false,
    onToggleShowKey: () -> Unit = onToggleShow
) {
    // The border is always drawn, but it is transparent unless isError. It follows the same 12dp
    // rounded shape as the clip and the fill.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(AppColors.soft(themeMode))
            .border(1.dp, if (isError) Color(0xFFF53F3F) else Color.Transparent, RoundedCornerShape(12.dp))
            .padding(horizontal = 12.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The field uses a password keyboard with autocorrect off. PasswordVisualTransformation
        // only changes what is drawn, so onValueChange still receives the plain text.
        PlainTextInput(
            value, onValueChange, placeholder, themeMode, Modifier.weight(1f),
            keyboardOptions = KeyboardOptions(autoCorrectEnabled = false, keyboardType = KeyboardType.Password),
            visualTransformation = if (showKey) VisualTransformation.None else PasswordVisualTransformation()
        )
        Spacer(Modifier.width(8.dp))
        // The icon shows the next state: VisibilityOff while the key is visible, Visibility while
        // it is masked. Taps go to onToggleShowKey, which defaults to onToggleShow. A caller that
        // passes both gets only onToggleShowKey called, and one that passes neither gets a no-op.
        Icon(
            if (showKey) Icons.Default.VisibilityOff else Icons.Default.Visibility,
            null,
            Modifier.size(18.dp).clickable(onClick = onToggleShowKey),
            tint = AppColors.textTertiary(themeMode)
        )
    }
}

/**
 * Drop-down picker showing `optionLabel` of the current value. Callers name the value
 * `currentValue` or `selected` and the callback `onSelect` or `onChanged`.
 */
@Composable
fun SelectionDropdown(
    options: List<String>,
    currentValue: String = "",
    themeMode: ThemeMode,
    optionLabel: (String) -> String = SelectionDropdownIdentity,
    onSelect: (String) -> Unit = {},
    selected: String = currentValue,
    onChanged: (String) -> Unit = onSelect
) {
    // This flag is remembered across recomposition and starts closed. A tap on the row sets it,
    // dismissal clears it, and selectionDropdownOnSelect also receives it.
    val expanded = remember { mutableStateOf(false) }
    // The Box holds both the row and the menu, so DropdownMenu is positioned relative to the row.
    Box {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(12.dp))
                .background(AppColors.soft(themeMode))
                .clickable { expanded.value = true }
                .padding(horizontal = 12.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // selected defaults to currentValue, so it wins when a caller passes both. Its label
            // is cut to a single line.
            Text(optionLabel(selected), Modifier.weight(1f), color = AppColors.textPrimary(themeMode), fontSize = 13.sp, maxLines = 1)
            Icon(Icons.Default.ArrowDropDown, null, tint = AppColors.textTertiary(themeMode))
        }
        DropdownMenu(
            expanded = expanded.value,
            onDismissRequest = { expanded.value = false },
            containerColor = AppColors.card(themeMode)
        ) {
            // The menu adds one item per option in list order, so a repeated option appears twice.
            // Clicks go through onChanged, which defaults to onSelect, so a caller that passes
            // both has only onChanged used.
            options.forEach { option ->
                DropdownMenuItem(
                    text = { SelectionDropdownOptionText(optionLabel, option, selected, themeMode) },
                    onClick = selectionDropdownOnSelect(expanded, option, onChanged)
                )
            }
        }
    }
}

@Composable
fun SettingsFieldLabel(text: String, themeMode: ThemeMode) {
    Text(text, color = AppColors.textPrimary(themeMode), fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
}

/** Hint under the DeepSeek key field; the link opens the DeepSeek preset's documentation. */
@Composable
fun DeepSeekKeyHelpRow(themeMode: ThemeMode, onOpenUrl: (String) -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text("还没有 API Key？", color = AppColors.textTertiary(themeMode), fontSize = 10.sp)
        // Only this second text is clickable. Each tap looks up the preset's docsUrl again and
        // leaves opening it to onOpenUrl.
        Text(
            "查看 DeepSeek 开放平台文档",
            modifier = Modifier.clickable { onOpenUrl(aiProviderPreset("DeepSeek").docsUrl) },
            color = Color(0xFF165DFF),
            fontSize = 10.sp
        )
    }
}
