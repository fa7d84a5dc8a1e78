/*
 * Shows the view model's self-evolution data as a scrolling stack of titled cards. Five flows are
 * collected. The report, training and diagnostics cards appear only while their values are
 * non-null, while the shortcuts and offline model cards always show. Card and Line give every
 * section the same frame and text style, and the two buttons send delete and deep-reflection
 * requests back to the view model.
 */
package com.soltavex.assistant.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.soltavex.assistant.ai.model.ModelDownloadStatus
import com.soltavex.assistant.ui.components.JarvisCyan
import com.soltavex.assistant.ui.components.JarvisDarkNavy
import com.soltavex.assistant.ui.components.SiriMagenta
import com.soltavex.assistant.ui.viewmodel.AssistantViewModel

/** The self-evolution reports, learned shortcuts, device diagnostics and the offline model. */
@Composable
fun EvolutionScreen(viewModel: AssistantViewModel) {
    val report by viewModel.evolutionReport.collectAsState()
    val training by viewModel.trainingReport.collectAsState()
    val shortcuts by viewModel.learnedShortcuts.collectAsState()
    val diagnostics by viewModel.systemDiagnostics.collectAsState()
    val model by viewModel.downloadProgress.collectAsState()

    Column(
        Modifier.fillMaxSize().background(JarvisDarkNavy).verticalScroll(rememberScrollState()).padding(12.dp)
    ) {
        Text("Evolution", color = JarvisCyan, fontWeight = FontWeight.Bold, fontSize = 18.sp)
        report?.let {
            Card("Evolution Report") {
                Line("Interactions analyzed: ${it.totalInteractions}")
                // toInt truncates rather than rounds, so a rate of 87.9 shows as 87%.
                Line("Local success rate: ${it.localSuccessRate.toInt()}%")
                Line("Learned shortcuts: ${it.totalShortcutsLearned}")
                Line("Correction rules: ${it.activeCorrectionRules}")
                Line(it.insightsSummary)
                it.recentOptimizations.forEach { optimization -> Line("• $optimization") }
            }
        }
        training?.let {
            Card("Training Report") {
                Line("Trained nodes: ${it.totalNodesLearned}")
                Line("Latest topic: ${it.latestTopicTrained}")
                Line("Status: ${it.trainingStatus}")
            }
        }
        Card("Learned Shortcuts") {
            if (shortcuts.isEmpty()) {
                // The empty-state content is a ColumnScope lambda, so it is invoked with the
                // Card's column scope as its receiver.
                EvolutionPieces.noShortcutsYet(this)
            } else {
                // Each shortcut becomes one line, e.g. trigger "lights" with action type X used 3
                // times reads "lights" → X (used 3 times).
                shortcuts.forEach { Line("\"${it.triggerPattern}\" → ${it.actionType} (used ${it.usageCount} times)") }
            }
        }
        diagnostics?.let {
            Card("System Diagnostics") {
                // The suffix is empty when not charging, e.g. 80 while charging reads "Battery:
                // 80% (charging)" and otherwise "Battery: 80%".
                Line("Battery: ${it.batteryPercent}%${if (it.isCharging) " (charging)" else ""}")
                Line("Storage: ${it.availableStorageMb} MB free of ${it.totalStorageMb} MB")
                Line("RAM available: ${it.availableRamMb} MB")
                Line("Flashlight: ${if (it.isFlashlightOn) "on" else "off"}")
            }
        }
        Card("Offline Model") {
            Line("Status: ${model.status}")
            // The delete button appears only in the READY state; any other status shows the status
            // line alone.
            if (model.status == ModelDownloadStatus.READY) {
                TextButton(onClick = { viewModel.deleteOfflineModel() }) {
                    Text("Delete Model", color = SiriMagenta)
                }
            }
        }
        OutlinedButton(
            onClick = { viewModel.triggerDeepReflection() },
            modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
            content = EvolutionPieces.deepReflectionLabel
        )
    }
}

/**
 * clip comes before background so the fill takes the rounded shape; the first padding spaces cards
 * apart and the last one pads the content inside the frame.
 */
@Composable
private fun Card(title: String, content: @Composable ColumnScope.() -> Unit) {
    Column(
        Modifier.fillMaxWidth().padding(vertical = 6.dp).clip(RoundedCornerShape(12.dp)).background(Color(0xFF0F172A)).padding(12.dp)
    ) {
        Text(title, color = JarvisCyan, fontWeight = FontWeight.SemiBold, fontSize = 14.sp)
        content()
    }
}

/**
 * Every card line shares this colour and size, so the cards read alike.
 */
@Composable
private fun Line(text: String) {
    Text(text, color = Color(0xFFCBD5E1), fontSize = 12.sp)
}
