package com.soltavex.assistant

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.Memory
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import com.soltavex.assistant.ui.screens.AssistantScreen
import com.soltavex.assistant.ui.screens.EvolutionScreen
import com.soltavex.assistant.ui.screens.MemoryHubScreen
import com.soltavex.assistant.ui.viewmodel.AssistantViewModel

private enum class Destination(val label: String, val icon: ImageVector) {
    ASSISTANT("Assistant", Icons.Default.Mic),
    MEMORY("Memory Hub", Icons.Default.Memory),
    EVOLUTION("Evolution", Icons.Default.AutoAwesome)
}

/** Shows one of the three screens at a time, switched by the navigation bar. */
@Composable
fun MainNavigation(viewModel: AssistantViewModel) {
    var current by rememberSaveable { mutableIntStateOf(Destination.ASSISTANT.ordinal) }
    Scaffold(
        bottomBar = {
            NavigationBar {
                Destination.entries.forEach { destination ->
                    NavigationBarItem(
                        selected = current == destination.ordinal,
                        onClick = { current = destination.ordinal },
                        icon = { Icon(destination.icon, contentDescription = null) },
                        label = { Text(destination.label) }
                    )
                }
            }
        }
    ) { padding ->
        Box(Modifier.fillMaxSize().padding(padding)) {
            when (Destination.entries[current]) {
                Destination.ASSISTANT -> AssistantScreen(viewModel)
                Destination.MEMORY -> MemoryHubScreen(viewModel)
                Destination.EVOLUTION -> EvolutionScreen(viewModel)
            }
        }
    }
}
