/*
 * Lists stored memories with a live search, a clear-all action, per-item delete and a dialog for
 * adding one by hand. The memories flow is filtered by the local query on each recomposition, and
 * the filtered list feeds the lazy list, whose rows come from item helpers handed the view model.
 * The add dialog is drawn inside the same Box as an overlay while showAddDialog is true; it passes
 * key, details and category to addManualMemory and then closes itself. MemoryCardItem renders one
 * entry and reports deletion through its callback.
 */
package com.soltavex.assistant.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.soltavex.assistant.data.model.MemoryCategory
import com.soltavex.assistant.data.model.MemoryItem
import com.soltavex.assistant.ui.components.JarvisCyan
import com.soltavex.assistant.ui.components.JarvisDarkNavy
import com.soltavex.assistant.ui.components.SiriPurple
import com.soltavex.assistant.ui.viewmodel.AssistantViewModel

/** The stored memories: search, add, delete and clear. */
@Composable
fun MemoryHubScreen(viewModel: AssistantViewModel) {
    val memories by viewModel.memories.collectAsState()
    var query by remember { mutableStateOf("") }
    var showAddDialog by remember { mutableStateOf(false) }
    // A blank query keeps every memory; otherwise a memory stays when the query appears in its key
    // or its value, ignoring case, e.g. "coffee" matches the key "Favorite Coffee".
    val shown = memories.filter {
        query.isBlank() || it.key.contains(query, ignoreCase = true) || it.value.contains(query, ignoreCase = true)
    }

    Box(Modifier.fillMaxSize().background(JarvisDarkNavy)) {
        Column(Modifier.fillMaxSize().padding(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Memory Hub", color = JarvisCyan, fontWeight = FontWeight.Bold, fontSize = 18.sp)
                Spacer(Modifier.weight(1f))
                // Clear All calls clearMemories at once, with no confirmation step.
                TextButton(onClick = { viewModel.clearMemories() }, content = MemoryHubPieces.clearAllLabel)
            }
            OutlinedTextField(
                colors = whiteText,
                value = query,
                onValueChange = { query = it },
                placeholder = MemoryHubPieces.searchPlaceholder,
                leadingIcon = MemoryHubPieces.searchIcon,
                modifier = Modifier.fillMaxWidth(),
                singleLine = true
            )
            LazyColumn(Modifier.fillMaxSize().padding(top = 8.dp)) {
                // Count, keys and content are all built from shown rather than memories, so every
                // index refers to the filtered list.
                items(
                    count = shown.size,
                    key = MemoryHubItemKey({ (it as MemoryItem).id }, shown),
                    contentType = MemoryHubItemContentType(MemoryHubNullContentType, shown)
                ) { index ->
                    MemoryHubItemContent(shown, viewModel)(this, index)
                }
            }
        }
        // Aligned to the Box's bottom end, the button floats over the list.
        FloatingActionButton(
            onClick = { showAddDialog = true },
            modifier = Modifier.align(Alignment.BottomEnd).padding(16.dp),
            containerColor = JarvisCyan,
            content = MemoryHubPieces.addIcon
        )
        // Placed in the Box after the list and the button, the dialog draws over both.
        if (showAddDialog) {
            AddMemoryDialog(
                onSave = { key, details, category -> viewModel.addManualMemory(key, details, category) },
                onDismiss = { showAddDialog = false }
            )
        }
    }
}

/**
 * The "Remember New Fact" dialog, drawn over the screen rather than in a window of its own; Save does
 * nothing while the key or the details are blank.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun AddMemoryDialog(onSave: (String, String, MemoryCategory) -> Unit, onDismiss: () -> Unit) {
    // The dialog leaves composition when hidden, so each opening starts with empty fields and FACT
    // selected.
    var key by remember { mutableStateOf("") }
    var details by remember { mutableStateOf("") }
    var category by remember { mutableStateOf(MemoryCategory.FACT) }
    // The translucent backdrop covers the whole screen, and a tap on it dismisses the dialog
    // without saving.
    Box(Modifier.fillMaxSize().background(Color(0xAA000000)).clickable(onClick = onDismiss), contentAlignment = Alignment.Center) {
        Column(
            Modifier.padding(24.dp).clip(RoundedCornerShape(20.dp)).background(Color(0xFF0F172A))
                .clickable(enabled = false) {}.padding(20.dp)
        ) {
            MemoryHubPieces.newFactTitle()
            OutlinedTextField(colors = whiteText, value = key, onValueChange = { key = it }, label = MemoryHubPieces.keyLabel)
            OutlinedTextField(colors = whiteText, value = details, onValueChange = { details = it }, label = MemoryHubPieces.detailsLabel)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                // There is one chip per MemoryCategory entry, and exactly one is selected at a
                // time: the one equal to category.
                MemoryCategory.entries.forEach {
                    FilterChip(selected = category == it, onClick = { category = it }, label = { Text(it.name, fontSize = 10.sp) })
                }
            }
            Row(Modifier.align(Alignment.End)) {
                TextButton(onClick = onDismiss, content = MemoryHubPieces.cancelLabel)
                // With both fields filled, onSave runs before onDismiss, so the values are handed
                // over while the dialog is still composed; with either field blank the dialog
                // stays open. Text is passed untrimmed.
                Button(
                    onClick = {
                        if (key.isNotBlank() && details.isNotBlank()) {
                            onSave(key, details, category)
                            onDismiss()
                        }
                    },
                    content = MemoryHubPieces.saveLabel
                )
            }
        }
    }
}

/** One memory: its category, key, value and confidence, with a delete control. */
@Composable
fun MemoryCardItem(item: MemoryItem, onDelete: () -> Unit) {
    // The weighted column takes the width left after the delete button, so long text wraps instead
    // of pushing the button off the row.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(Color(0xFF0F172A))
            .padding(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(Modifier.weight(1f)) {
            Text(item.category.name, color = SiriPurple, fontSize = 10.sp, fontWeight = FontWeight.Bold)
            Text(item.key, color = Color.White, fontWeight = FontWeight.SemiBold, fontSize = 14.sp)
            Text(item.value, color = Color(0xFF94A3B8), fontSize = 12.sp)
            // The fraction is scaled and truncated to a whole percent, e.g. 0.856 shows as 85%.
            Text("Confidence: ${(item.confidence * 100).toInt()}%", color = JarvisCyan, fontSize = 10.sp)
        }
        IconButton(onClick = onDelete, content = MemoryHubPieces.deleteIcon)
    }
}
