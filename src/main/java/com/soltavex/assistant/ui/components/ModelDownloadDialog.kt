/*
 * Shows a modal dialog that offers to download an on-device model and reports download progress
 * while it runs. The caller owns all state: it passes a DownloadProgress snapshot and two
 * callbacks, and the dialog only reads status, progressPercent, downloadedMB and totalMB to decide
 * what to draw. Both buttons are hidden while the status is DOWNLOADING, so a second download
 * cannot be started from here mid-transfer. The progress bar and size counters appear only in that
 * state. The bar advances when the caller recomposes the dialog with a newer progress value.
 */
package com.soltavex.assistant.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.soltavex.assistant.ai.model.DownloadProgress
import com.soltavex.assistant.ai.model.ModelDownloadStatus

@Composable
fun ModelDownloadDialog(
    progress: DownloadProgress,
    onDownload: () -> Unit,
    onDismiss: () -> Unit
) {
    // onDismissRequest is wired in every state, so a back press or outside tap still calls
    // onDismiss during a download, even though the Cancel button is hidden then.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            if (progress.status != ModelDownloadStatus.DOWNLOADING) {
                // onDownload is passed straight through; the dialog does not change any state
                // itself, so the caller must move the status to DOWNLOADING for the button to
                // disappear.
                Button(
                    onClick = onDownload,
                    colors = ButtonDefaults.buttonColors(containerColor = SiriCyan)
                ) {
                    Text("Download Neural Models", fontWeight = FontWeight.Bold)
                }
            }
        },
        dismissButton = {
            if (progress.status != ModelDownloadStatus.DOWNLOADING) {
                TextButton(onClick = onDismiss) {
                    Text("Cancel", color = Color.Gray)
                }
            }
        },
        title = {
            Text(
                text = "Install JARVIS Local Intelligence",
                color = Color.White,
                fontWeight = FontWeight.Bold,
                fontSize = 18.sp
            )
        },
        text = {
            Column(
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                Text(
                    text = "Download JARVIS's lightweight 135M quantized neural model (85 MB) directly to your device storage. Once downloaded:",
                    color = Color(0xFFCBD5E1),
                    fontSize = 13.sp,
                    lineHeight = 18.sp
                )
                
                // This inset box groups the bullet lines on a darker, rounded background; its
                // inner 4.dp spacing is tighter than the outer column's 10.dp.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(10.dp))
                        .background(Color(0xFF0F1420))
                        .padding(10.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp)
                ) {
                    Text("• Runs offline with zero cellular or Wi-Fi data", color = Color(0xFF94A3B8), fontSize = 12.sp)
                    Text("• Learns & trains continually while online", color = Color(0xFF94A3B8), fontSize = 12.sp)
                    Text("• Keeps all private conversations on your phone", color = Color(0xFF94A3B8), fontSize = 12.sp)
                }
                
                if (progress.status == ModelDownloadStatus.DOWNLOADING) {
                    // The outer column already inserts 10.dp between children, so this spacer
                    // makes the gap above the bar 10 + 4 + 10 = 24.dp.
                    Spacer(modifier = Modifier.height(4.dp))
                    // The lambda turns the percent into the fraction the indicator draws, for
                    // example 42 becomes 0.42f. It is read at draw time rather than captured once.
                    LinearProgressIndicator(
                        progress = { progress.progressPercent / 100.0f },
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(8.dp)
                            .clip(RoundedCornerShape(4.dp)),
                        color = SiriCyan,
                        trackColor = Color(0xFF1E293B)
                    )
                    // SpaceBetween pins the percent label to the left edge and the size counter to
                    // the right edge.
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.Top
                    ) {
                        Text(
                            text = "Downloading: ${progress.progressPercent}%",
                            color = SiriCyan,
                            fontSize = 11.sp,
                            fontWeight = FontWeight.SemiBold
                        )
                        // format uses the default locale with one decimal, so 12.34 and 85.0
                        // render as "12.3 MB / 85.0 MB", and some locales use a comma separator.
                        Text(
                            text = "%.1f MB / %.1f MB".format(progress.downloadedMB, progress.totalMB),
                            color = Color(0xFF94A3B8),
                            fontSize = 11.sp
                        )
                    }
                }
            }
        },
        containerColor = Color(0xFF161A24)
    )
}
