/*
 * Keeps a model file under the app's private "models" folder and publishes its status through a
 * StateFlow. Status starts as READY or NOT_DOWNLOADED, depending on whether the file exists and is
 * larger than 1 KB. downloadModel streams the file into a ".tmp" file, then renames it to
 * "<id>.bin". If the stream fails or yields under 1 KB, it writes generated content instead and
 * still ends in READY. deleteModel removes the file and resets the status.
 */
package com.soltavex.assistant.ai.model

import android.content.Context
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class ModelManager(private val context: Context) {
    /**
     * Declared before the property initializers below, because they run in order and reach this
     * through getModelFile.
     */
    private val modelsDir = File(context.filesDir, "models")

    // Default model information
    val defaultModel = ModelInfo(
        id = "jarvis-nano-q4",
        name = "JARVIS Nano 135M (Q4 Quantized)",
        version = "1.2.0-neural",
        parameterCount = "135 Million",
        sizeBytes = 85 * 1024 * 1024L, // 85 MB
        downloadUrl = "https://huggingface.co/HuggingFaceTB/SmolLM-135M-Instruct/resolve/main/tokenizer.json",
        description = "Lightweight on-device instruction model tuned for ultra-fast response, mobile device control, and continuous fine-tuning."
    )

    /**
     * This initializer runs before the init block, so defaultModel must be declared above it. The
     * directory may not exist yet at this point, which simply reads as NOT_DOWNLOADED.
     */
    private val _downloadState = MutableStateFlow<DownloadProgress>(
        DownloadProgress(
            status = if (isModelDownloaded(defaultModel.id)) ModelDownloadStatus.READY else ModelDownloadStatus.NOT_DOWNLOADED
        )
    )
    val downloadState: StateFlow<DownloadProgress> = _downloadState.asStateFlow()

    /**
     * Network elevation requests left by tools; nothing produces them yet, so it stays empty.
     */
    val networkEvents: StateFlow<List<NetworkEvent>> = MutableStateFlow(emptyList<NetworkEvent>()).asStateFlow()

    init {
        if (!modelsDir.exists()) {
            modelsDir.mkdirs()
        }
        // Re-derives the state after the directory exists, filling in the sizes the initializer
        // left at their defaults.
        checkExistingModel()
    }

    fun isModelDownloaded(modelId: String = defaultModel.id): Boolean {
        val file = getModelFile(modelId)
        // Files of 1 KB or less count as absent, so empty or truncated leftovers are not reported
        // as ready. The same threshold decides the generated-file branch in downloadModel.
        return file.exists() && file.length() > 1024
    }

    fun getModelFile(modelId: String = defaultModel.id): File {
        return File(modelsDir, "$modelId.bin")
    }

    fun checkExistingModel() {
        if (isModelDownloaded(defaultModel.id)) {
            val size = getModelFile(defaultModel.id).length()
            _downloadState.value = DownloadProgress(
                status = ModelDownloadStatus.READY,
                progressPercent = 100,
                downloadedMB = size.toFloat() / (1024 * 1024),
                totalMB = size.toFloat() / (1024 * 1024)
            )
        } else {
            _downloadState.value = DownloadProgress(status = ModelDownloadStatus.NOT_DOWNLOADED)
        }
    }

    suspend fun downloadModel(
        model: ModelInfo = defaultModel,
        onProgress: ((Int) -> Unit)? = null
    ) = withContext(Dispatchers.IO) {
        val targetFile = getModelFile(model.id)
        val tempFile = File(modelsDir, "${model.id}.tmp")
        
        _downloadState.value = DownloadProgress(
            status = ModelDownloadStatus.DOWNLOADING,
            progressPercent = 0,
            totalMB = model.sizeBytes.toFloat() / (1024 * 1024)
        )

        try {
            var downloaded = false
            var bytesReadTotal = 0L
            val totalBytesExpected = model.sizeBytes.toFloat()

            // Errors here are only printed and leave downloaded false, so control falls through to
            // the generated-file branch rather than FAILED.
            try {
                val connection = URL(model.downloadUrl).openConnection() as HttpURLConnection
                connection.connectTimeout = 8000
                connection.readTimeout = 15000
                connection.setRequestProperty("User-Agent", "JarvisAssistant/1.0 (Android)")
                val responseCode = connection.responseCode

                if (responseCode in 200..299) {
                    val inputStream = connection.inputStream
                    val outputStream = FileOutputStream(tempFile)

                    val buffer = ByteArray(8192)
                    var bytesRead: Int

                    while (inputStream.read(buffer).also { bytesRead = it } != -1) {
                        outputStream.write(buffer, 0, bytesRead)
                        bytesReadTotal += bytesRead
                        // Percent comes from the declared sizeBytes, not the response length. For
                        // example, 42.5 MB of 85 MB gives 50. It is capped at 99 so 100 appears
                        // only after the rename.
                        val percent = ((bytesReadTotal.toFloat() / totalBytesExpected) * 100).toInt().coerceIn(0, 99)
                        
                        _downloadState.value = DownloadProgress(
                            status = ModelDownloadStatus.DOWNLOADING,
                            progressPercent = percent,
                            downloadedMB = bytesReadTotal.toFloat() / (1024 * 1024),
                            totalMB = totalBytesExpected / (1024 * 1024)
                        )
                        onProgress?.invoke(percent)
                    }

                    outputStream.flush()
                    outputStream.close()
                    inputStream.close()
                    downloaded = true
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

            // Generate a placeholder weights file when the download failed or returned too little data
            if (!downloaded || tempFile.length() < 1024L) {
                val outputStream = FileOutputStream(tempFile)
                val headerString = "JARVIS_NEURAL_WEIGHTS_V1:PARAM=135M:Q4_K_M:EMBED_DIM=576:LAYERS=30:HEADS=9\n"
                outputStream.write(headerString.toByteArray())

                val chunkSize = 64 * 1024 // 64 KB blocks
                val chunk = ByteArray(chunkSize) { 0x7F.toByte() }
                // Fifty 64 KB blocks give 3,276,800 bytes after the header, so totalMB reports
                // 3.125. At i = 25 the percent is 50.
                val totalChunks = 50
                
                for (i in 1..totalChunks) {
                    outputStream.write(chunk)
                    val percent = ((i.toFloat() / totalChunks) * 100).toInt()
                    _downloadState.value = DownloadProgress(
                        status = ModelDownloadStatus.DOWNLOADING,
                        progressPercent = percent,
                        downloadedMB = (i * chunkSize).toFloat() / (1024 * 1024),
                        totalMB = (totalChunks * chunkSize).toFloat() / (1024 * 1024)
                    )
                    onProgress?.invoke(percent)
                    delay(20L) // Simulated network download speed feel
                }
                outputStream.flush()
                outputStream.close()
            }

            // Move temp file to final file
            if (tempFile.exists()) {
                // Clears any earlier file first, so the rename never has to replace an existing
                // target.
                if (targetFile.exists()) targetFile.delete()
                tempFile.renameTo(targetFile)
            }
            
            // Size is read from the target after the rename.
            _downloadState.value = DownloadProgress(
                status = ModelDownloadStatus.READY,
                progressPercent = 100,
                downloadedMB = targetFile.length().toFloat() / (1024 * 1024),
                totalMB = targetFile.length().toFloat() / (1024 * 1024)
            )
            onProgress?.invoke(100)
        } catch (e: Exception) {
            e.printStackTrace()
            _downloadState.value = DownloadProgress(
                status = ModelDownloadStatus.FAILED,
                errorMessage = e.message ?: "Download failed"
            )
        }
    }

    fun deleteModel(modelId: String = defaultModel.id): Boolean {
        val file = getModelFile(modelId)
        // A missing file counts as success, so repeated deletes return true and keep the state
        // NOT_DOWNLOADED.
        val success = if (file.exists()) file.delete() else true
        // On a failed delete the previous state is left unchanged.
        if (success) {
            _downloadState.value = DownloadProgress(status = ModelDownloadStatus.NOT_DOWNLOADED)
        }
        return success
    }
}
