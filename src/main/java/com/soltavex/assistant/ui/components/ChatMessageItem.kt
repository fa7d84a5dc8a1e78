package com.soltavex.assistant.ui.components

import android.graphics.BitmapFactory
import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.soltavex.assistant.data.model.ChatMessage

/** One chat bubble: the user's on the right, the assistant's on the left with what it did. */
@Composable
fun ChatMessageItem(message: ChatMessage, onSpeak: (String) -> Unit) {
    val bubbleColor = when {
        message.isUser -> JarvisBlue
        message.isError -> Color(0x33FF2D55)
        else -> Color(0xFF0F172A)
    }
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
        horizontalArrangement = if (message.isUser) Arrangement.End else Arrangement.Start
    ) {
        Column(
            modifier = Modifier
                .widthIn(max = 320.dp)
                .clip(RoundedCornerShape(16.dp))
                .background(bubbleColor)
                .border(1.dp, if (message.isError) SiriMagenta else Color.Transparent, RoundedCornerShape(16.dp))
                .padding(12.dp)
        ) {
            if (message.isError) {
                Text("⚠ Error", color = SiriMagenta, fontSize = 11.sp, fontWeight = FontWeight.Bold)
            }
            message.imageUri?.let {
                AttachedImage(it, Modifier.fillMaxWidth().heightIn(max = 180.dp).clip(RoundedCornerShape(10.dp)))
            }
            Text(message.text, color = Color.White, fontSize = 14.sp)
            message.actionResult?.let {
                Text(
                    text = (if (it.success) "✓ " else "✗ ") + it.message,
                    color = if (it.success) SiriEmerald else SiriMagenta,
                    fontSize = 11.sp
                )
            }
            val uriHandler = LocalUriHandler.current
            message.webSources.forEach { source ->
                Text(
                    text = "🔗 ${source.title}",
                    color = JarvisCyan,
                    fontSize = 12.sp,
                    textDecoration = TextDecoration.Underline,
                    modifier = Modifier.clickable { uriHandler.openUri(source.url) }
                )
            }
            message.memoryItem?.let {
                Text("🧠 Remembered ${it.key}: ${it.value}", color = SiriPurple, fontSize = 11.sp)
            }
            message.thinkingLog?.let { Text(it, color = Color(0xFF94A3B8), fontSize = 11.sp) }
            if (!message.isUser) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    message.confidenceLabel?.let { Text(it, color = JarvisGold, fontSize = 11.sp) }
                    IconButton(onClick = { onSpeak(message.text) }, modifier = Modifier.size(32.dp)) {
                        Icon(Icons.AutoMirrored.Filled.VolumeUp, contentDescription = "Speak", tint = JarvisCyan)
                    }
                }
            }
        }
    }
}

/** The image at a content URI, decoded once per URI; nothing when it can't be read. */
@Composable
internal fun AttachedImage(uriString: String, modifier: Modifier) {
    val context = LocalContext.current
    val bitmap = remember(uriString) {
        runCatching {
            context.contentResolver.openInputStream(Uri.parse(uriString))?.use { BitmapFactory.decodeStream(it) }
        }.getOrNull()
    }
    if (bitmap != null) {
        Image(
            bitmap = bitmap.asImageBitmap(),
            contentDescription = "Attached photo",
            modifier = modifier
        )
    }
}
