/*
 * Hosts the Compose UI, backed by one AppViewModel scoped to the activity. It handles back on the
 * main screen and writes persisted state out when the activity stops or is destroyed.
 */
package com.fendatra.novel

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.addCallback
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels

class MainActivity : ComponentActivity() {
    private val vm by viewModels<AppViewModel>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // On the main screen with no dialog open, back sends the app to the background.
        onBackPressedDispatcher.addCallback(this) {
            if (vm.currentScreen == AppScreen.MAIN && vm.dialog == RootDialog.None) {
                moveTaskToBack(true)
            }
        }
        setContent {
            MainContent(vm)
        }
    }

    /**
     * Flushing in onStop as well as onDestroy covers the case where the process is killed in the
     * background and onDestroy never runs.
     */
    override fun onStop() {
        vm.flushPersistedStateNow()
        super.onStop()
    }

    override fun onDestroy() {
        vm.flushPersistedStateNow()
        super.onDestroy()
    }
}
