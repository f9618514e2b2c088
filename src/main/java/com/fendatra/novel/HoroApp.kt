/*
 * Decides what the whole app shows: a spinner until the view model reports its state ready, the
 * privacy consent gateway until consent is accepted, and then the current screen with the dialog
 * layers drawn over it. A single BackPreparation instance is remembered here and published through
 * LocalBackPreparation, so a screen can register a handler that the swipe-back callback runs
 * before navigating. Every screen except MAIN sits inside SwipeBackLayout; MAIN shows tab content
 * above a bottom navigation bar. Navigation happens through calls on AppViewModel, whose
 * observable fields drive each when branch.
 */
package com.fendatra.novel

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.LibraryBooks
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

/** Root of the UI: loading, then the consent gateway, then screens with their dialogs on top. */
@Composable
fun HoroApp(model: AppViewModel) {
    // Returning early means nothing below is composed until loading finishes, so consent and
    // screen values are never read before then.
    if (!model.appStateReady) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
        return
    }
    // Until consent is accepted, the gateway replaces the whole UI, including dialogs and the
    // guide overlay.
    if (!model.privacyConsentAccepted) {
        PrivacyConsentGateway(model)
        return
    }
    // Remembered so the same holder outlives recompositions; the screen that sets an action and
    // the swipe handler that reads it must share one instance.
    val backPreparation = remember { BackPreparation() }
    CompositionLocalProvider(LocalBackPreparation provides backPreparation) {
        Box(Modifier.fillMaxSize().safeDrawingPadding()) {
            // MAIN is left outside SwipeBackLayout, so a swipe there does nothing; every other
            // screen gets the back gesture.
            when (model.currentScreen) {
                AppScreen.MAIN -> MainScreen(model)
                else -> SwipeBackLayout(onBack = {
                    // The screen's back preparation may close an overlay and keep the screen.
                    if (backPreparation.action?.invoke() != false) {
                        // Reached when no action is registered (null compares unequal to false) or
                        // when the action returned true; only an explicit false keeps the screen.
                        val novel = model.currentNovel()
                        when {
                            // An editor with no current novel falls through to backToMain instead
                            // of going to the chapter list.
                            model.currentScreen == AppScreen.EDITOR && novel != null -> model.openChapterList(novel.id)
                            // The reader goes back to the detail page of the selected bookstore
                            // entry.
                            model.currentScreen == AppScreen.READER -> model.openNovelDetail(model.selectedBookstoreId)
                            else -> model.backToMain()
                        }
                    }
                }) { ScreenHost(model) }
            }
            // Children of a Box draw in order, so dialogs sit above the screen, the AI failure
            // dialog above them, and the guide overlay on top of everything.
            RootDialogHost(model)
            AIFailureDialogHost(model)
            NewUserGuideOverlay(model)
        }
    }
}

/** The screens other than MAIN. */
@Composable
private fun ScreenHost(vm: AppViewModel) {
    // The background is drawn even when a branch renders nothing, such as a detail or reader
    // screen whose current book is null.
    Box(Modifier.fillMaxSize().background(AppColors.background(vm.themeMode))) {
        // MAIN would reach the else branch, but HoroApp sends it to MainScreen and never calls
        // this host for it.
        when (vm.currentScreen) {
            AppScreen.AI_WRITING -> AiWritingScreen(vm)
            AppScreen.CREATE_WORK -> CreateWorkScreen(vm)
            AppScreen.CHAPTER_LIST -> ChapterListScreen(vm, vm.currentNovel())
            AppScreen.EDITOR -> EditorScreen(vm, vm.currentNovel(), vm.currentChapter())
            AppScreen.NOVEL_DETAIL -> vm.currentBook()?.let { NovelDetailScreen(vm, it) }
            AppScreen.READER -> vm.currentBook()?.let { ReaderScreen(vm, it) }
            AppScreen.ABOUT_US -> AboutUsScreen(vm)
            AppScreen.PRIVACY_POLICY -> LegalDocumentScreen(vm, privacyPolicyDocument)
            AppScreen.DISCLAIMER -> LegalDocumentScreen(vm, disclaimerDocument)
            AppScreen.SERVICE_AGREEMENT -> LegalDocumentScreen(vm, serviceAgreementDocument)
            else -> Unit
        }
    }
}

/** The dialog that [AppViewModel.dialog] names, above the screen. */
@Composable
private fun RootDialogHost(vm: AppViewModel) {
    // Binding the value lets the CreativeTool branch smart-cast and read dialog.tool; null and any
    // unlisted dialog fall to else and show nothing.
    when (val dialog = vm.dialog) {
        RootDialog.StoryPlanning -> StoryPlanningDialog(vm)
        RootDialog.Login -> LoginDialog(vm)
        is RootDialog.CreativeTool -> CreativeToolDialog(vm, dialog.tool)
        RootDialog.SoftwareLicense -> SoftwareLicenseDialogHost(vm)
        RootDialog.ModelSettings -> ModelSettingsDialogHost(vm)
        RootDialog.BatchOutlinePolish -> BatchOutlinePolishDialog(vm)
        RootDialog.BatchChapterWrite -> BatchChapterWriteDialog(vm)
        RootDialog.ExpandContinue -> ExpandContinueDialog(vm)
        RootDialog.AIDeartifact -> AIDeartifactDialog(vm)
        RootDialog.ClearChapterContent -> ClearChapterContentDialog(vm)
        RootDialog.BackupManager -> BackupManagerDialog(vm)
        RootDialog.ExportProject -> NovelExportDialog(vm)
        else -> Unit
    }
}

/**
 * Tab content above a bottom navigation bar; weight(1f) gives the content whatever height the bar
 * leaves.
 */
@Composable
private fun MainScreen(vm: AppViewModel) {
    Column(Modifier.fillMaxSize()) {
        Box(Modifier.weight(1f).fillMaxWidth()) {
            when (vm.activeTab) {
                MainTab.WORKBENCH -> WorkbenchScreen(vm)
                MainTab.LIBRARY -> LibraryScreen(vm)
                MainTab.PROFILE -> ProfileScreen(vm)
            }
        }
        NavigationBar(containerColor = AppColors.surface(vm.themeMode)) {
            // Each triple pairs a tab with its label and icon; the visible label names the item,
            // so the icon has no content description.
            listOf(
                Triple(MainTab.WORKBENCH, "工作台", Icons.Default.AutoAwesome),
                Triple(MainTab.LIBRARY, "作品库", Icons.Default.LibraryBooks),
                Triple(MainTab.PROFILE, "我的", Icons.Default.Person),
            ).forEach { (tab, label, icon) ->
                NavigationBarItem(
                    selected = vm.activeTab == tab,
                    onClick = { vm.openMainTab(tab) },
                    icon = { Icon(icon, contentDescription = null) },
                    label = { Text(label) },
                )
            }
        }
    }
}

/**
 * Blocking consent card over a dimmed backdrop; it switches between the consent content and a full
 * view of one legal document inside the same scrollable card.
 */
@Composable
private fun PrivacyConsentGateway(vm: AppViewModel) {
    val context = LocalContext.current
    // Null shows the consent content; setting a document replaces it with that document's detail
    // view, and resetting to null returns to the consent content.
    val previewDocument = remember { mutableStateOf<AboutDocument?>(null) }
    // Held here rather than in the content composable, so the agreement flag survives opening a
    // document and coming back, even though the content leaves composition while a document is
    // shown.
    val agreed = remember { mutableStateOf(false) }
    Box(
        Modifier.fillMaxSize().background(Color(0x99000000)).safeDrawingPadding().padding(20.dp),
        contentAlignment = Alignment.Center,
    ) {
        // verticalScroll lets long legal text scroll inside the card while the outer box keeps the
        // card centred.
        Column(
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(16.dp))
                .background(AppColors.card(vm.themeMode))
                .verticalScroll(rememberScrollState())
                .padding(20.dp),
            verticalArrangement = Arrangement.Top,
        ) {
            val document = previewDocument.value
            if (document != null) {
                PrivacyConsentDocumentDetail(document, vm, previewDocument)
            } else {
                PrivacyConsentGatewayContent(vm, legalDocuments, previewDocument, agreed, context)
            }
        }
    }
}
