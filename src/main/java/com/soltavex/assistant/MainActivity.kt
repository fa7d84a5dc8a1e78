/*
 * Starts the wake service when microphone permission is already held, then hosts the Compose
 * navigation tree bound to an activity-scoped AssistantViewModel. Launch intents and later intents
 * both go through one handler, which reads extras and forwards them to the view model as a query,
 * a stop, or an announced-then-started listening session.
 */
package com.soltavex.assistant

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.ui.Modifier
import androidx.core.content.ContextCompat
import com.soltavex.assistant.service.JarvisWakeService
import com.soltavex.assistant.ui.theme.OmniAssistantTheme
import com.soltavex.assistant.ui.viewmodel.AssistantViewModel

class MainActivity : ComponentActivity() {

    /**
     * The same instance is shared by the UI and the intent handler, and it survives configuration
     * changes.
     */
    private val assistantViewModel: AssistantViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()

        // If microphone permission is already granted, ensure the wake service is running.
        val micGranted = ContextCompat.checkSelfPermission(
            this, Manifest.permission.RECORD_AUDIO
        ) == PackageManager.PERMISSION_GRANTED
        // Without the permission the service is simply not started; this method never requests it.
        if (micGranted) {
            JarvisWakeService.start(this)
        }

        // Handle the launch intent before the UI is set up, once: a recreated activity keeps it.
        if (savedInstanceState == null) handleIntent(intent)

        setContent {
            OmniAssistantTheme(
                darkTheme = false,
                dynamicColor = false
            ) {
                Surface(
                    modifier = Modifier.fillMaxSize(),
                    color = MaterialTheme.colorScheme.background
                ) {
                    MainNavigation(viewModel = assistantViewModel)
                }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent keeps getIntent current for later reads, while handleIntent receives the new
        // intent directly.
        setIntent(intent)
        handleIntent(intent)
    }

    /**
     * Each extra is checked independently and in this order, so one intent can send a query, stop
     * listening and then restart it. An intent with both stop and auto-start ends with listening
     * started.
     */
    private fun handleIntent(intent: Intent?) {
        val command = intent?.getStringExtra("EXTRA_COMMAND_QUERY")
        if (!command.isNullOrBlank()) {
            assistantViewModel.sendQuery(command)
        }

        if (intent?.getBooleanExtra("EXTRA_STOP_LISTENING", false) == true) {
            assistantViewModel.stopListening()
        }

        if (intent?.getBooleanExtra("EXTRA_AUTO_START_LISTENING", false) == true) {
            // Announce an incoming call before listening
            if (intent.getBooleanExtra("EXTRA_INCOMING_CALL", false)) {
                val callerNumber = intent.getStringExtra("EXTRA_CALLER_NUMBER") ?: ""
                // An absent or empty caller number falls back to the generic greeting without a
                // number.
                val greeting = if (callerNumber.isNotEmpty()) {
                    "Incoming call from $callerNumber, sir. Say 'Answer' or 'Cut the call'."
                } else {
                    "Incoming call, sir. Say 'Answer' or 'Cut the call'."
                }
                // The greeting is requested before startListening, so the announcement comes first
                // in call order.
                assistantViewModel.speakText(greeting)
            }
            // Trigger listening immediately so the user can answer/decline
            assistantViewModel.startListening()
        }
    }
}
