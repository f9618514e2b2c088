/*
 * Provides the character management screens for a work draft: a list of characters grouped into
 * collapsible categories, and a full-screen editor for one character. All data lives in the view
 * model's create-work draft, and every change goes through vm.updateCreateWorkDraft with a copied
 * list. The list screen keeps only transient UI state: the selected id, collapsed categories, and
 * which menu or dialog is open. Choosing a character sets selectedId, and the list screen then
 * renders the editor in its place. The editor edits through updateCharacter, which records undo
 * and redo history per character and passes each new value back through onChange to be written
 * into the draft.
 */
package com.fendatra.novel

import android.content.Context
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsBottomHeight
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.UUID

/**
 * Used only in the light theme; other themes take their colors from AppColors.
 */
private val CharacterBlue = Color(0xFF2176F5)
private val CharacterBackground = Color(0xFFF5F8FD)
private val CharacterRow = Color(0xFFEBEFF4)

/**
 * Acts as a two-level screen: while selectedId matches a character in the draft it shows the
 * editor, otherwise the category list with its menus and dialogs. Each dialog is driven by a
 * nullable id or a boolean, and the dialog is showing while that value is set.
 */
@Composable
fun CreationCharactersScreen(vm: AppViewModel, onBack: () -> Unit) {
    val draft = vm.createWorkDraft
    val theme = vm.themeMode
    val bg = if (theme == ThemeMode.LIGHT) CharacterBackground else AppColors.background(theme)
    val context = LocalContext.current
    // Id of the character open in the editor; null shows the list.
    var selectedId by remember { mutableStateOf<String?>(null) }
    // Ids of categories whose character rows are hidden; a category not in the set is expanded, so
    // new categories start expanded.
    var collapsed by remember { mutableStateOf(setOf<String>()) }
    var newMenu by remember { mutableStateOf(false) }
    var newCategory by remember { mutableStateOf(false) }
    // Id of the category whose overflow menu is open; one shared value means at most one menu is
    // open at a time.
    var menuCategory by remember { mutableStateOf<String?>(null) }
    // Id of the category being renamed; the rename dialog is shown only while it still matches an
    // existing category.
    var renameCategory by remember { mutableStateOf<String?>(null) }
    // Id of the category waiting for delete confirmation.
    var deleteCategory by remember { mutableStateOf<String?>(null) }

    // Adds a character to the category, expands the category and opens the new character.
    fun addCharacter(categoryId: String) {
        // The new character comes from newCreationCharacter with the current characters passed in,
        // and it is appended to the draft's list.
        val character = newCreationCharacter(categoryId, draft.characters)
        vm.updateCreateWorkDraft { it.copy(characters = it.characters + character) }
        // Removing the id makes the target category visible again if the user had collapsed it.
        collapsed = collapsed - categoryId
        // Setting the id makes the next composition show the editor for the new character.
        selectedId = character.id
    }

    // Lookup is by id on every composition, so if the selected character disappears from the draft
    // the list is shown again.
    val editing = draft.characters.firstOrNull { it.id == selectedId }
    if (editing != null) {
        // The editor gets the current character and writes edits back by replacing the entry with
        // the same id, so the order of characters is kept.
        CreationCharacterEditor(
            character = editing,
            categories = draft.characterCategories,
            mode = theme,
            onBack = { selectedId = null },
            onChange = { edited ->
                vm.updateCreateWorkDraft { current ->
                    current.copy(characters = current.characters.map { if (it.id == edited.id) edited else it })
                }
            },
            onDelete = {
                vm.updateCreateWorkDraft { current -> current.copy(characters = current.characters.filterNot { it.id == editing.id }) }
                selectedId = null
            }
        )
        // Returning here skips the list, its back handler and all list dialogs while the editor is
        // open.
        return
    }
    // The system back gesture on the list leaves the screen the same way as the header arrow.
    CharacterBackHandler(onBack)
    Box(Modifier.fillMaxSize().background(bg).navigationBarsPadding()) {
        Column(Modifier.fillMaxSize()) {
            CharacterHeader("角色信息", theme, onBack)
            // The bottom padding gives the last rows room to scroll clear of the floating add
            // button.
            Column(
                Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(bottom = 88.dp)
            ) {
                // Categories are shown in draft order, and each one lists only the characters
                // whose categoryId matches it. A character whose categoryId matches no category
                // does not appear in this list.
                draft.characterCategories.forEach { category ->
                    val rows = draft.characters.filter { it.categoryId == category.id }
                    Row(
                        Modifier.fillMaxWidth().padding(start = 8.dp, end = 4.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Row(
                            Modifier.weight(1f).clickable {
                                // Toggles membership, for example from {} to {id} on the first tap
                                // and back to {} on the second.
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
                            // The count covers all characters in the category, even while it is
                            // collapsed.
                            Text(
                                " (${rows.size})",
                                color = AppColors.textTertiary(theme),
                                fontSize = 14.sp
                            )
                        }
                        Box(Modifier.size(11.dp).clip(CircleShape).background(CharacterBlue))
                        // Adds a character to this category directly and opens it, without using
                        // the bottom sheet.
                        IconButton({ addCharacter(category.id) }) {
                            Icon(Icons.Default.Add, "在${category.name}中新建角色", tint = AppColors.textPrimary(theme))
                        }
                        Box {
                            IconButton({ menuCategory = category.id }) {
                                Icon(Icons.Default.MoreVert, "分类设置", tint = AppColors.textPrimary(theme))
                            }
                            // Each row has its own menu, but only the row whose id equals
                            // menuCategory shows it as expanded.
                            DropdownMenu(
                                expanded = menuCategory == category.id,
                                onDismissRequest = { menuCategory = null }
                            ) {
                                // The menu is closed before the rename dialog opens, so the two
                                // never show together.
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
                    // Collapsed categories hide both their rows and the empty-state hint.
                    if (!collapsed.contains(category.id)) {
                        rows.forEach { character ->
                            Text(
                                character.name,
                                modifier = Modifier.fillMaxWidth()
                                    .padding(horizontal = 16.dp, vertical = 6.dp)
                                    .clip(RoundedCornerShape(10.dp))
                                    .background(if (theme == ThemeMode.LIGHT) CharacterRow else AppColors.soft(theme))
                                    .clickable {
                                        // Opens this character in the editor on the next
                                        // composition.
                                        selectedId = character.id
                                    }.padding(horizontal = 14.dp, vertical = 13.dp),
                                color = AppColors.textPrimary(theme),
                                fontSize = 16.sp
                            )
                        }
                        // Shown only for an expanded category with no characters.
                        if (rows.isEmpty()) {
                            Text(
                                "暂无角色，点击 + 添加",
                                modifier = Modifier.padding(start = 30.dp, bottom = 16.dp),
                                color = AppColors.textTertiary(theme),
                                fontSize = 13.sp
                            )
                        }
                    }
                    HorizontalDivider(Modifier.padding(top = 8.dp), color = AppColors.divider(theme))
                }
            }
        }
        // The floating button opens a sheet for creating either a character or a category.
        FloatingActionButton(
            onClick = { newMenu = true },
            modifier = Modifier.align(Alignment.BottomEnd).padding(18.dp).size(56.dp),
            shape = CircleShape,
            containerColor = CharacterBlue,
            contentColor = Color.White
        ) { Icon(Icons.Default.Add, "新建") }
    }
    // The sheet is drawn after the main Box so it sits on top of the list.
    if (newMenu) OverlayBottomSheet(theme, { newMenu = false }) {
        CharacterMenuItem("新建角色", theme) {
            newMenu = false
            // Without any category, a category has to be created first.
            val first = draft.characterCategories.firstOrNull()
            // With at least one category, the new character goes into the first category in draft
            // order.
            if (first == null) newCategory = true else addCharacter(first.id)
        }
        CharacterMenuItem("新建分类", theme) { newMenu = false; newCategory = true }
        // Keeps the last sheet item above the system navigation bar.
        Spacer(Modifier.windowInsetsBottomHeight(WindowInsets.navigationBars))
    }
    // A stale or null renameCategory gives a null target, which means a new category is being
    // created.
    val target = draft.characterCategories.firstOrNull { it.id == renameCategory }
    // One dialog handles both create and rename; the title and initial text depend on whether
    // there is a rename target.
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
                // A non-null return is shown by the dialog as an error and keeps it open; the null
                // returned on success closes it.
                if (duplicate) "分类名称已存在" else {
                    vm.updateCreateWorkDraft { current ->
                        if (target == null) {
                            // A new category gets a random UUID string as its id and is appended
                            // at the end.
                            current.copy(
                                characterCategories = current.characterCategories +
                                    CreationCharacterCategory(id = UUID.randomUUID().toString(), name = input)
                            )
                        } else {
                            // Rename changes only the name, so characters keep pointing at the
                            // same id.
                            current.copy(
                                characterCategories = current.characterCategories.map {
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
    // The confirm dialog is open while deleteCategory holds an id.
    if (deleteCategory != null) AlertDialog(
        onDismissRequest = { deleteCategory = null },
        confirmButton = {
            TextButton(
                {
                    val id = deleteCategory
                    // The name is read before the update removes the category, so the toast can
                    // still show it; an unknown id gives an empty name.
                    val name = draft.characterCategories.firstOrNull { it.id == id }?.name ?: ""
                    // Deleting a category also removes every character in it, in the same draft
                    // update.
                    vm.updateCreateWorkDraft { current ->
                        current.copy(
                            characterCategories = current.characterCategories.filterNot { it.id == id },
                            characters = current.characters.filterNot { it.categoryId == id }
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



/**
 * Edits one character in place. Every field change goes through updateCharacter so it can be
 * undone, and the back arrow and system back both go through goBack, which trims the name and
 * blocks leaving while the name is blank. Dialog and sheet flags are local, while the undo and
 * redo stacks are keyed on the character id.
 */
@Composable
private fun CreationCharacterEditor(
    character: CreationCharacter,
    categories: List<CreationCharacterCategory>,
    mode: ThemeMode,
    onBack: () -> Unit,
    onChange: (CreationCharacter) -> Unit,
    onDelete: () -> Unit
) {
    // Flags for the category sheet, the add-alias dialog, the add-attribute dialog, the overflow
    // menu and the delete confirmation.
    var showCategory by remember { mutableStateOf(false) }
    var showAlias by remember { mutableStateOf(false) }
    var showAttribute by remember { mutableStateOf(false) }
    var showMenu by remember { mutableStateOf(false) }
    var confirmDelete by remember { mutableStateOf(false) }
    // Undo/redo history, reset when another character is opened.
    val undo = remember(character.id) { mutableStateOf<List<CreationCharacter>>(emptyList()) }
    // Both stacks hold full character snapshots, with the newest at the end of the list.
    val redo = remember(character.id) { mutableStateOf<List<CreationCharacter>>(emptyList()) }
    val context = LocalContext.current
    // Intercepts system back so leaving applies the same name check and trimming as the arrow
    // button.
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
                // The counter uses characterTextLength, which counts the name, aliases and
                // attributes, not just the visible field.
                Text("${characterTextLength(character)}/20000", color = AppColors.textTertiary(mode), fontSize = 12.sp)
                Text("已保存到作品草稿", color = AppColors.textTertiary(mode), fontSize = 12.sp)
            }
            // Undo makes the last snapshot current and pushes the shown character onto redo. For
            // example, with undo=[A] and B shown, undo becomes [], redo becomes [B], and A is
            // written back. The button is disabled when the stack is empty, so last() is only
            // reached with at least one entry.
            IconButton(onClick = {
                val old = undo.value.last()
                undo.value = undo.value.dropLast(1)
                redo.value = redo.value + character
                onChange(old)
            }, enabled = undo.value.isNotEmpty()) { Icon(AppIcons.undo(), contentDescription = null) }
            // Mirror of undo. This calls onChange directly, not updateCharacter, so redo is not
            // cleared.
            IconButton(onClick = {
                val old = redo.value.last()
                redo.value = redo.value.dropLast(1)
                undo.value = undo.value + character
                onChange(old)
            }, enabled = redo.value.isNotEmpty()) { Icon(AppIcons.redo(), contentDescription = null) }
            Box(contentAlignment = Alignment.TopStart) {
                IconButton({ showMenu = true }) { Icon(Icons.Filled.MoreVert, "角色设置", tint = AppColors.textPrimary(mode)) }
                // Deletion needs a second confirmation in the dialog further down.
                DropdownMenu(showMenu, { showMenu = false }) { DropdownMenuItem({ Text("删除角色") }, { showMenu = false; confirmDelete = true }) }
            }
        }
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(horizontal = 20.dp, vertical = 24.dp)) {
            CharacterInput(
                character.name,
                "角色名称",
                mode,
                singleLine = true,
                fontSize = 28,
                bold = true
            ) {
                // The name is cut to 80 characters on every keystroke. Once the name is at the
                // limit, extra typing produces an equal character, and updateCharacter ignores it.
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
                // Shows an empty label when the categoryId matches no category.
                Text(categories.firstOrNull { it.id == character.categoryId }?.name.orEmpty(), color = AppColors.textSecondary(mode), fontSize = 18.sp)
                Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, "更换分类", tint = AppColors.textTertiary(mode))
            }
            Spacer(Modifier.height(24.dp))
            Text("别名", color = AppColors.textTertiary(mode), fontSize = 15.sp)
            // Aliases are shown in list order, each with its own remove button.
            character.aliases.forEachIndexed { index, alias ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(alias, Modifier.weight(1f).padding(vertical = 10.dp), color = AppColors.textPrimary(mode))
                    IconButton({
                        // Removal is by position, so only the tapped entry goes even if two
                        // entries had equal text.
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
            // Each attribute is shown as a header with a remove button, followed by an editable
            // value field and a divider.
            character.attributes.forEach { attribute ->
                Row(Modifier.padding(top = 22.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(attribute.name, Modifier.weight(1f), color = AppColors.textTertiary(mode), fontSize = 16.sp)
                    IconButton({
                        // Removal is by attribute id, not by name.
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
                // Each keystroke in a value field becomes its own undo entry, since
                // updateCharacter pushes the previous state on every change.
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
    // Picking a category moves the character through updateCharacter, so the move can be undone.
    // Picking its current category is a no-op.
    if (showCategory) {
        OverlayBottomSheet(mode, { showCategory = false }) {
            categories.forEach { item ->
                CharacterMenuItem(item.name, mode) {
                    updateCharacter(context, character, onChange, undo, redo, character.copy(categoryId = item.id))
                    showCategory = false
                }
            }
            Spacer(Modifier.windowInsetsBottomHeight(WindowInsets.navigationBars))
        }
    }
    // One name dialog serves both alias and attribute creation; showAlias decides which checks run
    // and what is added.
    if (showAlias || showAttribute) {
        CharacterNameDialog(
            if (showAlias) "添加别名" else "添加属性",
            "",
            if (showAlias) "别名" else "属性名称，例如：年龄、能力",
            mode,
            { showAlias = false; showAttribute = false }
        ) {
            when {
                // Checks run in order and the first match is returned as the dialog's error.
                showAlias && character.aliases.contains(it) -> "别名已存在"
                // For attributes the dialog rejects a name already used by another attribute of
                // this character.
                !showAlias && character.attributes.any { attribute -> attribute.name == it } -> "属性名称已存在"
                // The limit check runs only for aliases. For example, a character at 19998 counted
                // characters rejects a 3-character alias because 19998 + 3 > 20000.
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
                            // A new attribute is appended with only its name given.
                            character.copy(attributes = character.attributes + CreationCharacterAttribute(name = it))
                        }
                    )
                    showAlias = false
                    showAttribute = false
                    // Null tells the dialog the input was accepted; the flags cleared above close
                    // it.
                    null
                }
            }
        }
    }
    // The confirm button calls onDelete directly; the list screen removes the character and clears
    // the selection.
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

/**
 * A full-width tappable text row used in bottom sheets and in the editor. Text is centered by
 * default and left-aligned when centered is false.
 */
@Composable
private fun CharacterMenuItem(
    text: String,
    theme: ThemeMode,
    centered: Boolean = true,
    onClick: () -> Unit
) {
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

/**
 * A borderless text field whose look is set by the theme, font size and weight. Every change is
 * passed to onChange, and the caller decides what is stored.
 */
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
    // The field shows only the value it is given, so a caller that changes or rejects the input
    // controls what appears.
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
                    // The placeholder is drawn before the inner field in the same Box, so the
                    // cursor and text sit over it.
                    Text(
                        text = placeholder,
                        color = AppColors.textTertiary(theme),
                        fontSize = fontSize.sp
                    )
                }
                // inner() must be called for the actual editable text to appear.
                inner()
            }
        }
    )
}


/**
 * A single-field dialog that passes the entered text to onConfirm and shows any returned string as
 * an error. The dialog never closes itself on confirm; the caller closes it by clearing the state
 * that shows it. The initial value is read only when the dialog's state is first created.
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
                // Copied to a local value so it can be smart-cast to a non-null String.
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

/**
 * Thin wrapper so both screens register system back handling the same way.
 */
@Composable
private fun CharacterBackHandler(onBack: () -> Unit) {
    BackHandler(onBack = onBack)
}

/**
 * A fixed-height top bar with a back arrow and a bold title.
 */
@Composable
private fun CharacterHeader(title: String, theme: ThemeMode, onBack: () -> Unit) {
    Row(Modifier.fillMaxWidth().height(52.dp).padding(horizontal = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        IconButton(onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "返回", tint = AppColors.textPrimary(theme)) }
        Text(title, color = AppColors.textPrimary(theme), fontSize = 18.sp, fontWeight = FontWeight.Bold)
    }
}

/** Counts the name, aliases and attribute names and values against the 20000 limit. */
private fun characterTextLength(character: CreationCharacter): Int =
    character.name.length + character.aliases.sumOf { it.length } +
        character.attributes.sumOf { it.name.length + it.value.length }

/** Applies an edit: the current state goes onto undo and redo is cleared. */
private fun updateCharacter(
    context: Context,
    character: CreationCharacter,
    onChange: (CreationCharacter) -> Unit,
    undo: MutableState<List<CreationCharacter>>,
    redo: MutableState<List<CreationCharacter>>,
    updated: CreationCharacter
) {
    // Equal snapshots are ignored, so a change that yields the same character adds no history and
    // does not clear redo.
    if (updated == character) return
    // The snapshot pushed is the character as it was before this change.
    undo.value = undo.value + character
    // Any new edit clears the redo history, so redo only replays states reached by undo.
    redo.value = emptyList()
    onChange(updated)
}

/** Leaves the editor with the name trimmed; a blank name keeps the editor open. */
private fun goBack(
    character: CreationCharacter,
    onBack: () -> Unit,
    context: Context,
    onChange: (CreationCharacter) -> Unit,
    undo: MutableState<List<CreationCharacter>>,
    redo: MutableState<List<CreationCharacter>>
) {
    // For example, "  Li " is saved as "Li", and a name of only spaces stops the editor from
    // closing.
    val name = character.name.trim()
    if (name.isEmpty()) {
        Toast.makeText(context, "请输入角色名称", Toast.LENGTH_SHORT).show()
        return
    }
    // Trimming goes through updateCharacter, so a changed name adds one undo entry before the
    // editor closes. An already trimmed name adds nothing.
    updateCharacter(context, character, onChange, undo, redo, character.copy(name = name))
    onBack()
}
