/*
 * Builds the main chat screen. It collects the view model's state flows and lays out a header, a
 * scrolling message list, a speaking card, live transcription, a listening toggle and an input
 * row, then draws an edge glow over everything. User actions go straight back to the view model as
 * calls, and its flows drive every redraw. The only local state is the typed text, the attached
 * photo and the model dialog flag. The clearances launcher asks for the list from
 * runtimePermissions, starts the wake service if the microphone is granted, and opens the overlay
 * settings page if that clearance is missing.
 */
package com.soltavex.assistant.ui.screens

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CloudDownload
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import com.soltavex.assistant.data.model.ChatMessage
import com.soltavex.assistant.service.JarvisWakeService
import com.soltavex.assistant.ui.components.AttachedImage
import com.soltavex.assistant.ui.components.JarvisArcReactor
import com.soltavex.assistant.ui.components.JarvisCyan
import com.soltavex.assistant.ui.components.JarvisDarkNavy
import com.soltavex.assistant.ui.components.ModelDownloadDialog
import com.soltavex.assistant.ui.components.SiriEdgeGlow
import com.soltavex.assistant.ui.components.SiriEmerald
import com.soltavex.assistant.ui.components.SiriMagenta
import com.soltavex.assistant.ui.viewmodel.AssistantViewModel

/** Text fields on the screens' dark backgrounds type in white. */
internal val whiteText
    @Composable get() = OutlinedTextFieldDefaults.colors(focusedTextColor = Color.White, unfocusedTextColor = Color.White)

/** The chat with its voice, photo and text inputs. */
@Composable
fun AssistantScreen(viewModel: AssistantViewModel) {
    // Each collectAsState below subscribes to one view model flow and recomposes this screen
    // whenever that value changes, so the view model stays the single source for all of them.
    val context = LocalContext.current
    val messages by viewModel.messages.collectAsState()
    val isListening by viewModel.isListening.collectAsState()
    val isProcessing by viewModel.isProcessing.collectAsState()
    val isSpeaking by viewModel.isSpeaking.collectAsState()
    val partialTranscription by viewModel.partialTranscription.collectAsState()
    val rmsAudioLevel by viewModel.rmsAudioLevel.collectAsState()
    val isOnline by viewModel.isOnline.collectAsState()
    val isHandsFreeMode by viewModel.isHandsFreeMode.collectAsState()
    val downloadProgress by viewModel.downloadProgress.collectAsState()

    // Plain remember keeps these three across recompositions but not across recreation of the
    // activity, so a typed command, an attached photo or an open dialog is then lost.
    var input by remember { mutableStateOf("") }
    var attachedPhoto by remember { mutableStateOf<Uri?>(null) }
    var showModelDialog by remember { mutableStateOf(false) }
    val listState = rememberLazyListState()

    // A cancelled pick returns null, which leaves any photo already attached in place.
    val photoPicker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) attachedPhoto = uri
    }
    // The result map is ignored and the callback checks the microphone grant itself, so the wake
    // service starts whenever RECORD_AUDIO is granted when the dialog closes, whatever the answers
    // to the other permissions were.
    val clearances = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            JarvisWakeService.start(context)
        }
        // The notch draws over other apps, a clearance that only the system's settings page grants.
        if (!Settings.canDrawOverlays(context)) {
            // The package: URI opens the overlay page for this app alone; because this runs after
            // every request, each press of Clearances opens the page again until overlays are
            // allowed.
            context.startActivity(Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:${context.packageName}")))
        }
    }

    // Keyed on the count, the effect restarts only when messages are added or removed, then
    // animates to the last index; the guard avoids scrolling to index -1 on an empty list, and an
    // edit that keeps the count does not scroll.
    LaunchedEffect(messages.size) {
        if (messages.isNotEmpty()) listState.animateScrollToItem(messages.size - 1)
    }

    Box(Modifier.fillMaxSize().background(JarvisDarkNavy)) {
        Column(Modifier.fillMaxSize().padding(horizontal = 12.dp)) {
            // Two rows, so that a phone's width keeps every label apart and every control full size.
            Row(
                modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text("J.A.R.V.I.S.", color = JarvisCyan, fontWeight = FontWeight.Bold, fontSize = 18.sp)
                Spacer(Modifier.width(8.dp))
                // The dot and the label both follow isOnline: emerald with ONLINE when true,
                // magenta with OFFLINE when false; the weighted spacer after them pushes the model
                // button to the row's end.
                Box(Modifier.size(8.dp).clip(CircleShape).background(if (isOnline) SiriEmerald else SiriMagenta))
                Spacer(Modifier.width(4.dp))
                Text(if (isOnline) "ONLINE" else "OFFLINE", color = Color(0xFF94A3B8), fontSize = 11.sp)
                Spacer(Modifier.weight(1f))
                IconButton(onClick = { showModelDialog = true }) {
                    Icon(Icons.Default.CloudDownload, contentDescription = "Neural Models", tint = JarvisCyan)
                }
            }
            Row(
                modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text("Hands-free", color = Color(0xFF94A3B8), fontSize = 11.sp)
                Spacer(Modifier.width(8.dp))
                // The new checked value is ignored: the switch only asks the view model to flip,
                // and its position comes back through isHandsFreeMode.
                Switch(checked = isHandsFreeMode, onCheckedChange = { viewModel.toggleHandsFreeMode() })
                Spacer(Modifier.weight(1f))
                // Each press asks again for the whole list; permissions already granted are not
                // prompted again, and the callback above runs either way.
                TextButton(onClick = { clearances.launch(runtimePermissions()) }) {
                    AssistantPieces.clearancesIcon()
                    Spacer(Modifier.width(4.dp))
                    Text("Clearances", color = JarvisCyan, fontSize = 11.sp)
                }
            }

            // The weight gives the list all height left after the header rows and the controls
            // below, so those stay on screen while the list scrolls.
            LazyColumn(state = listState, modifier = Modifier.weight(1f).fillMaxWidth()) {
                // The key helper is given a lambda that reads each ChatMessage's id, so items are
                // keyed by message rather than by position as the list grows.
                items(
                    count = messages.size,
                    key = AssistantScreenItemKey({ (it as ChatMessage).id }, messages),
                    contentType = AssistantScreenItemContentType(AssistantScreenNullContentType, messages)
                ) { index ->
                    AssistantScreenItemContent(messages, viewModel)(this, index)
                }
                // While isProcessing is true one extra row follows the last message; the scroll
                // effect above targets the last message index, not this row.
                if (isProcessing) {
                    item(content = AssistantPieces.processingRow)
                }
            }

            // Tapping anywhere on the visible speaking card interrupts speech through
            // stopSpeaking.
            AnimatedVisibility(
                visible = isSpeaking,
                modifier = Modifier.clickable { viewModel.stopSpeaking() },
                content = AssistantPieces.speakingCard
            )
            // The live transcription appears only while it has visible characters, so an empty or
            // whitespace-only partial takes no space.
            if (partialTranscription.isNotBlank()) {
                Text(partialTranscription, color = JarvisCyan, fontSize = 13.sp, modifier = Modifier.padding(4.dp))
            }

            Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                // One tap toggles listening, and the semantics text always names the action the
                // tap will take, e.g. "Stop listening" while isListening is true.
                JarvisArcReactor(
                    isListening = isListening,
                    audioRms = rmsAudioLevel,
                    modifier = Modifier
                        .size(72.dp)
                        .semantics { contentDescription = if (isListening) "Stop listening" else "Start listening" }
                        .clickable { if (isListening) viewModel.stopListening() else viewModel.startListening() }
                )
            }

            // The preview row exists only while a photo is attached; its remove button sets the
            // photo back to null without touching the typed text.
            attachedPhoto?.let { uri ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    AttachedImage(uri.toString(), Modifier.size(56.dp).clip(RoundedCornerShape(8.dp)))
                    IconButton(onClick = { attachedPhoto = null }, content = AssistantPieces.removePhotoIcon)
                }
            }

            Row(
                modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                IconButton(
                    onClick = { photoPicker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) },
                    content = AssistantPieces.attachPhotoIcon
                )
                OutlinedTextField(
                    colors = whiteText,
                    value = input,
                    onValueChange = { input = it },
                    placeholder = { Text("Command JARVIS...", fontSize = 13.sp) },
                    modifier = Modifier.weight(1f),
                    singleLine = true
                )
                // With a photo attached, the typed text is sent along with the photo's URI string
                // and the photo is cleared; otherwise the text goes out as a query. The field is
                // emptied in both cases, and the text is passed as typed, since there is no blank
                // check here.
                IconButton(
                    onClick = {
                        val photo = attachedPhoto
                        if (photo != null) {
                            viewModel.sendPhotoForAnalysis(photo.toString(), input)
                            attachedPhoto = null
                        } else {
                            viewModel.sendQuery(input)
                        }
                        input = ""
                    },
                    modifier = Modifier.clip(CircleShape).background(JarvisCyan),
                    content = AssistantPieces.sendIcon
                )
            }
        }

        // As the Box's last child, the glow draws over the whole column, fed the same listening,
        // processing, speaking and audio level values as the rest of the screen.
        SiriEdgeGlow(
            isActive = false,
            modifier = Modifier.fillMaxSize(),
            isListening = isListening,
            isProcessing = isProcessing,
            isSpeaking = isSpeaking,
            audioRms = rmsAudioLevel
        )
    }

    // The dialog sits outside the Box and shows while showModelDialog is true; only its dismiss
    // callback clears the flag, while download requests go to the view model.
    if (showModelDialog) {
        ModelDownloadDialog(
            progress = downloadProgress,
            onDownload = { viewModel.downloadOfflineModel() },
            onDismiss = { showModelDialog = false }
        )
    }
}

/** The runtime permissions that the manifest declares. */
private fun runtimePermissions(): Array<String> = buildList {
    add(Manifest.permission.RECORD_AUDIO)
    add(Manifest.permission.CAMERA)
    add(Manifest.permission.READ_PHONE_STATE)
    add(Manifest.permission.READ_CALL_LOG)
    add(Manifest.permission.ANSWER_PHONE_CALLS)
    // READ_MEDIA_IMAGES and POST_NOTIFICATIONS exist from API 33 on, and older releases get
    // READ_EXTERNAL_STORAGE instead, so the array holds seven entries on API 33 and later and six
    // below it.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        add(Manifest.permission.READ_MEDIA_IMAGES)
        add(Manifest.permission.POST_NOTIFICATIONS)
    } else {
        add(Manifest.permission.READ_EXTERNAL_STORAGE)
    }
}.toTypedArray()
