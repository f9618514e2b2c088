package com.fendatra.novel

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsBottomHeight
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.navigationBars

internal val CharacterBlue = Color(0xFF2176F5)

private val CharacterBackground = Color(0xFFF5F8FD)

@Composable
private fun CreationCharacterEditor(
    character: CreationCharacter,
    categories: List<CreationCharacterCategory>,
    mode: ThemeMode,
    onBack: () -> Unit,
    onChange: (CreationCharacter) -> Unit,
    onDelete: () -> Unit
) {
    var showCategory by remember { mutableStateOf(false) }
    var showAlias by remember { mutableStateOf(false) }
    var showAttribute by remember { mutableStateOf(false) }
    var showMenu by remember { mutableStateOf(false) }
    var confirmDelete by remember { mutableStateOf(false) }
    // Undo/redo history, reset when another character is opened.
    val undo = remember(character.id) { mutableStateOf<List<CreationCharacter>>(emptyList()) }
    val redo = remember(character.id) { mutableStateOf<List<CreationCharacter>>(emptyList()) }
    val context = LocalContext.current
    // The system back gesture and the toolbar arrow share one goBack path, so both leave the
    // editor the same way.
    CharacterBackHandler {
        goBack(character, onBack, context, onChange, undo, redo)
    }
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(if (mode == ThemeMode.LIGHT) CharacterBackground else AppColors.background(mode))
            .navigationBarsPadding()
            .imePadding()
    ) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton({ goBack(character, onBack, context, onChange, undo, redo) }) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "返回", tint = AppColors.textPrimary(mode)) }
            Column(Modifier.weight(1f)) {
                // Shows the character's text count against the 20000 limit enforced when aliases
                // are added.
                Text("${characterTextLength(character)}/20000", color = AppColors.textTertiary(mode), fontSize = 12.sp)
                Text("已保存到作品草稿", color = AppColors.textTertiary(mode), fontSize = 12.sp)
            }
            // Restores the newest undo entry and pushes the current state onto redo, so redo can
            // return to it. The button is enabled only while undo is non-empty, so last() always
            // has an entry.
            IconButton(onClick = {
                val old = undo.value.last()
                undo.value = undo.value.dropLast(1)
                redo.value = redo.value + character
                onChange(old)
            }, enabled = undo.value.isNotEmpty()) { Icon(AppIcons.undo(), contentDescription = null) }
            // Mirror of undo: takes the newest redo entry and pushes the current state back onto
            // undo.
            IconButton(onClick = {
                val old = redo.value.last()
                redo.value = redo.value.dropLast(1)
                undo.value = undo.value + character
                onChange(old)
            }, enabled = redo.value.isNotEmpty()) { Icon(AppIcons.redo(), contentDescription = null) }
            // The Box anchors the dropdown to the overflow button.
            Box(contentAlignment = Alignment.TopStart) {
                IconButton({ showMenu = true }) { Icon(Icons.Filled.MoreVert, "角色设置", tint = AppColors.textPrimary(mode)) }
                DropdownMenu(showMenu, { showMenu = false }) { DropdownMenuItem({ Text("删除角色") }, { showMenu = false; confirmDelete = true }) }
            }
        }
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(horizontal = 20.dp, vertical = 24.dp)) {
            CharacterInput(
                character.name,
                "角色名称",
                mode,
                singleLine = true,
                maxLines = 28,
                large = true
            ) {
                // Names longer than 80 characters are cut to 80 before they are stored.
                updateCharacter(context, character, onChange, undo, redo, character.copy(name = it.take(80)))
            }
            Row(
                Modifier
                    .fillMaxWidth()
                    .clickable { showCategory = true }
                    .padding(vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Box(Modifier.size(12.dp).clip(CircleShape).background(CharacterBlue))
                Spacer(Modifier.width(8.dp))
                // If categoryId matches no category, the label is left blank instead of failing.
                Text(categories.firstOrNull { it.id == character.categoryId }?.name.orEmpty(), color = AppColors.textSecondary(mode), fontSize = 18.sp)
                Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, "更换分类", tint = AppColors.textTertiary(mode))
            }
            Spacer(Modifier.height(24.dp))
            Text("别名", color = AppColors.textTertiary(mode), fontSize = 15.sp)
            character.aliases.forEachIndexed { index, alias ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(alias, Modifier.weight(1f).padding(vertical = 10.dp), color = AppColors.textPrimary(mode))
                    IconButton({
                        // Removes by position, so only the tapped alias goes.
                        updateCharacter(
                            context,
                            character,
                            onChange,
                            undo,
                            redo,
                            character.copy(aliases = character.aliases.filterIndexed { currentIndex, _ -> currentIndex != index })
                        )
                    }) { Icon(Icons.Filled.Close, "删除别名", Modifier.size(18.dp), tint = AppColors.textTertiary(mode)) }
                }
            }
            CharacterMenuItem("+ 添加别名", mode, false) { showAlias = true }
            HorizontalDivider(color = AppColors.divider(mode))
            character.attributes.forEach { attribute ->
                Row(Modifier.padding(top = 22.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(attribute.name, Modifier.weight(1f), color = AppColors.textTertiary(mode), fontSize = 16.sp)
                    IconButton({
                        // Removes by id, so only the tapped attribute row is affected.
                        updateCharacter(
                            context,
                            character,
                            onChange,
                            undo,
                            redo,
                            character.copy(attributes = character.attributes.filter { it.id != attribute.id })
                        )
                    }, Modifier.size(32.dp)) {
                        Icon(Icons.Filled.Close, "删除${attribute.name}属性", Modifier.size(16.dp), tint = AppColors.textTertiary(mode))
                    }
                }
                CharacterInput(
                    attribute.value,
                    "添加",
                    mode,
                    Modifier.padding(top = 14.dp, bottom = 24.dp)
                ) { value ->
                    updateCharacter(
                        context,
                        character,
                        onChange,
                        undo,
                        redo,
                        character.copy(attributes = character.attributes.map { if (it.id == attribute.id) it.copy(value = value) else it })
                    )
                }
                HorizontalDivider(color = AppColors.divider(mode))
            }
            CharacterMenuItem("+ 添加属性", mode) { showAttribute = true }
            Spacer(Modifier.height(50.dp))
        }
    }
    if (showCategory) {
        OverlayBottomSheet(mode, { showCategory = false }) {
            categories.forEach { item ->
                CharacterMenuItem(item.name, mode) {
                    updateCharacter(context, character, onChange, undo, redo, character.copy(categoryId = item.id))
                    showCategory = false
                }
            }
            // Keeps the last category above the navigation bar inside the sheet.
            Spacer(Modifier.windowInsetsBottomHeight(WindowInsets.navigationBars))
        }
    }
    // One dialog serves both actions. showAlias decides the title, hint and branch, so it takes
    // precedence if both flags are set.
    if (showAlias || showAttribute) {
        CharacterNameDialog(
            if (showAlias) "添加别名" else "添加属性",
            "",
            if (showAlias) "别名" else "属性名称，例如：年龄、能力",
            mode,
            { showAlias = false; showAttribute = false }
        ) {
            // The validator returns an error message to show in the dialog, or null once the entry
            // is accepted and both dialog flags are cleared.
            when {
                // Rejecting exact duplicates keeps aliases unique, so removal by index below never
                // has to tell equal entries apart.
                showAlias && character.aliases.contains(it) -> "别名已存在"
                // Attribute names must be unique within one character. Values are edited and
                // deleted by id, not by name.
                !showAlias && character.attributes.any { attribute -> attribute.name == it } -> "属性名称已存在"
                // The 20000 cap is checked only when adding an alias. For example, a count of
                // 19990 plus a 12-character alias gives 20002, so the alias is rejected.
                showAlias && characterTextLength(character) + it.length > 20000 -> "角色设定最多 20000 字"
                else -> {
                    updateCharacter(
                        context,
                        character,
                        onChange,
                        undo,
                        redo,
                        if (showAlias) {
                            character.copy(aliases = character.aliases + it)
                        } else {
                            // A new attribute starts with only its name set. Its value is filled
                            // in through the input below its header.
                            character.copy(attributes = character.attributes + CreationCharacterAttribute(name = it))
                        }
                    )
                    showAlias = false
                    showAttribute = false
                    null
                }
            }
        }
    }
    if (confirmDelete) {
        AlertDialog(
            onDismissRequest = { confirmDelete = false },
            confirmButton = {
                TextButton(onDelete) {
                    Text("删除")
                }
            },
            dismissButton = {
                TextButton({ confirmDelete = false }) {
                    Text("取消")
                }
            },
            title = { Text("删除角色") },
            text = { Text("确定删除“${character.name}”及其全部属性？") }
        )
    }
}
