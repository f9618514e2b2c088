package com.fendatra.novel

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsBottomHeight
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FloatingActionButton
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.UUID

private val CharacterBlue = Color(0xFF2176F5)
private val CharacterBackground = Color(0xFFF5F8FD)
private val CharacterRow = Color(0xFFEBEFF4)

@Composable
fun CreationCharactersScreen(vm: AppViewModel, onBack: () -> Unit) {
    val draft = vm.createWorkDraft
    val theme = vm.themeMode
    // The light theme uses this screen's own background, and other themes use the shared palette.
    val bg = if (theme == ThemeMode.LIGHT) CharacterBackground else AppColors.background(theme)
    val context = LocalContext.current
    var selectedId by remember { mutableStateOf<String?>(null) }
    // Holds the ids of collapsed categories, so every category starts expanded and new categories
    // appear expanded.
    var collapsed by remember { mutableStateOf(setOf<String>()) }
    var newMenu by remember { mutableStateOf(false) }
    var newCategory by remember { mutableStateOf(false) }
    var menuCategory by remember { mutableStateOf<String?>(null) }
    var renameCategory by remember { mutableStateOf<String?>(null) }
    var deleteCategory by remember { mutableStateOf<String?>(null) }

    // Adds a character to the category, expands the category and opens the new character.
    fun addCharacter(categoryId: String) {
        val character = CreationCharacter(id = UUID.randomUUID().toString(), categoryId = categoryId)
        vm.updateCreateWorkDraft { it.copy(characters = it.characters + character) }
        // Expanding the category means the new character is visible in the list after the editor
        // closes.
        collapsed = collapsed - categoryId
        selectedId = character.id
    }

    // The editor takes over the whole screen while selectedId matches a character in the draft. If
    // that character is gone, editing is null and the list shows again.
    val editing = draft.characters.firstOrNull { it.id == selectedId }
    if (editing != null) {
        CreationCharacterEditor(
            character = editing,
            categories = draft.characterCategories,
            themeMode = theme,
            onDeselect = { selectedId = null },
            onEdit = { edited ->
                vm.updateCreateWorkDraft { d ->
                    d.copy(characters = d.characters.map { if (it.id == edited.id) edited else it })
                }
            },
            onDelete = {
                vm.updateCreateWorkDraft { d -> d.copy(characters = d.characters.filterNot { it.id == editing.id }) }
                selectedId = null
            }
        )
        // Returning here means the list, its back handler and the dialogs below are never composed
        // while a character is being edited.
        return
    }
    // Registered only on the list path, because the editor branch returns before this line.
    CharacterBackHandler(onBack)
    Box(Modifier.fillMaxSize().background(bg).navigationBarsPadding()) {
        Column(Modifier.fillMaxSize()) {
            CharacterHeader("角色信息", theme, onBack)
            Column(
                Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(bottom = 88.dp)
            ) {
                draft.characterCategories.forEach { category ->
                    val rows = draft.characters.filter { it.categoryId == category.id }
                    Row(
                        Modifier.fillMaxWidth().padding(start = 8.dp, end = 4.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Only this weighted inner row toggles collapsing, so taps on the add and
                        // menu buttons do not collapse the category.
                        Row(
                            Modifier.weight(1f).clickable {
                                collapsed =
                                    if (collapsed.contains(category.id)) collapsed - category.id else collapsed + category.id
                            }.padding(vertical = 16.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Text(
                                if (collapsed.contains(category.id)) "▸" else "▾",
                                color = AppColors.textPrimary(theme)
                            )
                            Spacer(Modifier.width(12.dp))
                            Text(
                                category.name,
                                modifier = Modifier.weight(1f),
                                color = AppColors.textPrimary(theme),
                                fontSize = 17.sp,
                                fontWeight = FontWeight.Bold,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis
                            )
                            // The count covers all of the category's characters, including while
                            // it is collapsed.
                            Text(
                                " (${rows.size})",
                                color = AppColors.textTertiary(theme),
                                fontSize = 14.sp
                            )
                        }
                        Box(Modifier.size(11.dp).clip(CircleShape).background(CharacterBlue))
                        IconButton({ addCharacter(category.id) }) {
                            Icon(Icons.Default.Add, "在${category.name}中新建角色", tint = AppColors.textPrimary(theme))
                        }
                        Box {
                            IconButton({ menuCategory = category.id }) {
                                Icon(Icons.Default.MoreVert, "分类设置", tint = AppColors.textPrimary(theme))
                            }
                            // menuCategory holds a single id, so at most one category menu is open
                            // at a time.
                            DropdownMenu(
                                expanded = menuCategory == category.id,
                                onDismissRequest = { menuCategory = null }
                            ) {
                                // The menu is closed before the dialog opens, so both are never
                                // shown together.
                                DropdownMenuItem(
                                    text = { Text("重命名") },
                                    onClick = { menuCategory = null; renameCategory = category.id }
                                )
                                DropdownMenuItem(
                                    text = { Text("删除") },
                                    onClick = { menuCategory = null; deleteCategory = category.id }
                                )
                            }
                        }
                    }
                    if (!collapsed.contains(category.id)) {
                        rows.forEach { character ->
                            Text(
                                character.name,
                                modifier = Modifier.fillMaxWidth()
                                    .padding(horizontal = 16.dp, vertical = 6.dp)
                                    .clip(RoundedCornerShape(10.dp))
                                    .background(if (theme == ThemeMode.LIGHT) CharacterRow else AppColors.soft(theme))
                                    .clickable {
                                        selectedId = character.id
                                    }.padding(horizontal = 14.dp, vertical = 13.dp),
                                color = AppColors.textPrimary(theme),
                                fontSize = 16.sp
                            )
                        }
                        // The empty hint appears only when the category is expanded and has no
                        // characters.
                        if (rows.isEmpty()) {
                            Text(
                                "暂无角色，点击 + 添加",
                                modifier = Modifier.padding(start = 30.dp, bottom = 16.dp),
                                color = AppColors.textTertiary(theme),
                                fontSize = 13.sp
                            )
                        }
                    }
                    // Each category gets a divider, whether it is collapsed or not.
                    HorizontalDivider(Modifier.padding(top = 8.dp), color = AppColors.divider(theme))
                }
            }
        }
        FloatingActionButton(
            onClick = { newMenu = true },
            modifier = Modifier.align(Alignment.BottomEnd).padding(18.dp).size(56.dp),
            shape = CircleShape,
            containerColor = CharacterBlue,
            contentColor = Color.White
        ) { Icon(Icons.Default.Add, "新建") }
    }
    if (newMenu) OverlayBottomSheet(theme, { newMenu = false }) {
        CharacterMenuItem("新建角色", theme) {
            newMenu = false
            // Without any category, a category has to be created first.
            val first = draft.characterCategories.firstOrNull()
            if (first == null) newCategory = true else addCharacter(first.id)
        }
        CharacterMenuItem("新建分类", theme) { newMenu = false; newCategory = true }
        Spacer(Modifier.windowInsetsBottomHeight(WindowInsets.navigationBars))
    }
    // One dialog covers both cases. A matching rename target makes it a rename, otherwise
    // newCategory makes it a creation. A rename id that no longer exists opens nothing.
    val target = draft.characterCategories.firstOrNull { it.id == renameCategory }
    if (newCategory || target != null) {
        CharacterNameDialog(
            if (target == null) "新建分类" else "重命名分类",
            target?.name ?: "",
            "分类名称",
            theme,
            { newCategory = false; renameCategory = null },
            { input ->
                val duplicate =
                    draft.characterCategories.any { it.name == input && it.id != target?.id }
                // The callback returns an error message for a duplicate name and null once the
                // change has been applied.
                if (duplicate) "分类名称已存在" else {
                    vm.updateCreateWorkDraft { d ->
                        if (target == null) {
                            d.copy(
                                characterCategories = d.characterCategories +
                                    CreationCharacterCategory(id = UUID.randomUUID().toString(), name = input)
                            )
                        } else {
                            d.copy(
                                characterCategories = d.characterCategories.map {
                                    if (it.id == target.id) it.copy(name = input) else it
                                }
                            )
                        }
                    }; newCategory =
                        false; renameCategory = null; null
                }
            }
        )
    }
    if (deleteCategory != null) AlertDialog(
        onDismissRequest = { deleteCategory = null },
        confirmButton = {
            TextButton(
                {
                    val id = deleteCategory
                    // Falls back to an empty name when the id no longer matches any category.
                    val name = draft.characterCategories.firstOrNull { it.id == id }?.name ?: ""
                    // Deleting a category also removes every character whose categoryId matches
                    // it.
                    vm.updateCreateWorkDraft { d ->
                        d.copy(
                            characterCategories = d.characterCategories.filterNot { it.id == id },
                            characters = d.characters.filterNot { it.categoryId == id }
                        )
                    }
                    Toast.makeText(context, "已删除分类：$name", Toast.LENGTH_SHORT).show(); deleteCategory =
                        null
                }
            ) {
                Text("删除")
            }
        },
        dismissButton = { TextButton({ deleteCategory = null }) { Text("取消") } },
        title = { Text("删除分类") },
        text = { Text("该分类将被删除，是否继续？") }
    )
}
