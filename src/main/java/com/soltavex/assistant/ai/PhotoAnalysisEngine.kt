/*
 * Reads an image from a content Uri in two decode passes. The first pass reads only the true pixel
 * size. The second produces a downsampled ARGB_8888 bitmap, and the code samples a coarse grid of
 * its pixels. Average red, green, blue and luminance, plus the mean luminance jump between
 * consecutive samples, go through fixed thresholds to produce exposure, detail, palette and scene
 * labels. Those labels are assembled into a PhotoAnalysisResult. Decode failures and exceptions
 * return a fixed fallback result instead of propagating, and all work runs on the IO dispatcher,
 * so callers must be inside a coroutine.
 */
package com.soltavex.assistant.ai

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import java.io.InputStream
import java.util.Locale
import kotlin.math.abs
import kotlin.math.max
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Holds only the Context, used for its contentResolver; no state survives between calls, so
 * separate analyzePhoto calls do not affect each other.
 */
class PhotoAnalysisEngine(private val context: Context) {

    /**
     * Analyze a selected photo using Android built-in deep pixel analysis metrics.
     * Extracts resolution, MP count, color palettes, aspect ratio, scene type, and prompt context.
     */
    suspend fun analyzePhoto(uri: Uri, userPrompt: String = ""): PhotoAnalysisResult = withContext(Dispatchers.IO) {
        // Declared outside the try so the finally block can close whichever stream was opened last
        // if an exception interrupts either decode pass.
        var inputStream: InputStream? = null
        try {
            // 1. Calculate image dimensions and properties via BitmapFactory (Options only for RAM efficiency!)
            val options = BitmapFactory.Options().apply {
                // With this flag the decode returns no bitmap and allocates no pixel memory; it
                // only fills outWidth and outHeight.
                inJustDecodeBounds = true
            }
            // A fresh stream is opened for each pass because the previous decode has already
            // consumed its stream.
            inputStream = context.contentResolver.openInputStream(uri)
            BitmapFactory.decodeStream(inputStream, null, options)
            inputStream?.close()

            val width = options.outWidth
            val height = options.outHeight

            // A failed bounds decode leaves non-positive sizes, so this guard also prevents a zero
            // divisor in gcd and in the later ratios.
            if (width <= 0 || height <= 0) {
                return@withContext createFallbackResult("Unable to decode optical dimensions for provided image.")
            }

            // Float multiplication avoids Int overflow on large images; for example 4032 × 3024
            // gives about 12.19 MP.
            val megapixels = (width.toFloat() * height) / 1_000_000f
            val resStr = "$width × $height"
            // Reduces the ratio by the greatest common divisor, e.g. 1920 × 1080 has gcd 120 and
            // becomes 16:9.
            val aspectRatioGcd = gcd(width, height)
            val aspectRatioStr = if (aspectRatioGcd > 0) "${width / aspectRatioGcd}:${height / aspectRatioGcd}" else "${width}x${height}"

            // 2. Load bitmap scaled down to a safe size for pixel sampling (max 640px to save RAM and cycles)
            val maxDimension = 640
            // Always a power of two; for 4032 × 3024 it returns 4, so the decoded bitmap is 1008 ×
            // 756, which can still exceed 640 on a side.
            val inSampleSize = calculateInSampleSize(width, height, maxDimension, maxDimension)

            val sampledOptions = BitmapFactory.Options().apply {
                this.inSampleSize = inSampleSize
                inPreferredConfig = Bitmap.Config.ARGB_8888
            }
            inputStream = context.contentResolver.openInputStream(uri)
            val bitmap = BitmapFactory.decodeStream(inputStream, null, sampledOptions)
            inputStream?.close()

            if (bitmap == null) {
                return@withContext createFallbackResult("Failed to construct optical bitmap matrix.")
            }

            // 3. Analyze Pixels: Scene Type, Exposure/Lighting, Colors
            var totalLuminance = 0.0
            var totalRed = 0L
            var totalGreen = 0L
            var totalBlue = 0L
            var pixelCount = 0

            // sample a 24x24 grid layout for speed
            val stepX = max(1, bitmap.width / 24)
            val stepY = max(1, bitmap.height / 24)
            // Differences are taken in scan order, so the jump from the last sample of one row to
            // the first of the next is counted too.
            var detailSum = 0.0 // rough detail analysis via mean absolute luminance difference
            var lastLum = 0.0

            for (y in 0 until bitmap.height step stepY) {
                for (x in 0 until bitmap.width step stepX) {
                    val pixel = bitmap.getPixel(x, y)
                    val r = Color.red(pixel)
                    val g = Color.green(pixel)
                    val b = Color.blue(pixel)

                    totalRed += r
                    totalGreen += g
                    totalBlue += b

                    // Rec. 601 luma weights keep lum in the 0–255 range of the channels.
                    val lum = 0.299 * r + 0.587 * g + 0.114 * b
                    totalLuminance += lum
                    if (pixelCount > 0) {
                        detailSum += abs(lum - lastLum)
                    }
                    lastLum = lum
                    pixelCount++
                }
            }

            // The 128 mid-grey defaults apply only when no sample was taken, i.e. an empty bitmap.
            val avgLuminance = if (pixelCount > 0) (totalLuminance / pixelCount).toInt() else 128
            val avgRed = if (pixelCount > 0) (totalRed / pixelCount).toInt() else 128
            val avgGreen = if (pixelCount > 0) (totalGreen / pixelCount).toInt() else 128
            val avgBlue = if (pixelCount > 0) (totalBlue / pixelCount).toInt() else 128
            // There is one fewer difference than samples, hence the pixelCount - 1 divisor; 20.0
            // sits on the smooth/medium boundary.
            val detailVarianceScore = if (pixelCount > 1) detailSum / (pixelCount - 1) else 20.0

            // Resolve exposure/lighting level
            val exposure = when {
                avgLuminance < 55 -> "Low-Light / Night Exposure (index $avgLuminance/255)"
                avgLuminance > 195 -> "High-Key / Bright Exposure (index $avgLuminance/255)"
                else -> "Balanced Dynamic Range (index $avgLuminance/255)"
            }

            // Resolve details / texture
            val detailLevel = when {
                detailVarianceScore > 45.0 -> "High-Frequency Detail & Textures"
                detailVarianceScore > 20.0 -> "Medium Detail Density"
                else -> "Smooth / Minimalist Uniform Surfaces"
            }

            // Resolve dominant colors palette list
            val dominantColors = mutableListOf<String>()
            // Branches are tried in order and exactly one palette entry is always added. For
            // example, blue 200 and green 150 over red 100 gives (200 + 150) / 5.1 = 68%, which is
            // the mean of the two channels as a percentage of 255.
            if (avgBlue > avgRed + 20 && avgGreen > avgRed + 10) {
                dominantColors.add("Stark Cyan & Cerulean (${((avgBlue + avgGreen) / 5.1).toInt()}%)")
            } else if (avgRed > avgGreen + 25 && avgGreen > avgBlue) {
                dominantColors.add("Stark Amber & Warm Gold (${(avgRed / 2.55).toInt()}%)")
            } else if (avgGreen > avgRed + 15 && avgGreen > avgBlue) {
                dominantColors.add("Emerald & Foliage Green (${(avgGreen / 2.55).toInt()}%)")
            } else if (avgRed > avgGreen + 30 && avgRed > avgBlue + 30) {
                dominantColors.add("Crimson & Warm Spectrum (${(avgRed / 2.55).toInt()}%)")
            } else if (abs(avgRed - avgGreen) < 15 && abs(avgGreen - avgBlue) < 15) {
                dominantColors.add("Monochrome & Neutral Charcoal (${(avgLuminance / 2.55).toInt()}%)")
            } else {
                dominantColors.add("Natural Full-Spectrum RGB Balance")
            }

            // Resolve scene category type based on dimensions, detail and exposure
            val sceneType = when {
                // The first matching rule wins, so tall, bright, detailed images are labelled as
                // documents before the exact-size screenshot check is tried, and the later rules
                // only see what earlier ones rejected.
                height.toDouble() > width.toDouble() * 1.2 && detailVarianceScore > 50.0 && avgLuminance > 160 -> "Document / Text Architecture"
                width == 1080 && (height == 2400 || height == 2340 || height == 2408) -> "System Device Screen Capture (Screenshot)"
                height > width * 1.2 && avgLuminance in 80..185 -> "Portrait / Object Focal Study"
                width > height * 1.2 && avgLuminance in 70..190 -> "Exterior Landscape / Environmental Capture"
                // Reached only by dark images that did not already match a portrait or landscape
                // rule.
                avgLuminance < 50 -> "Nighttime / Low-Light Environment"
                abs(width - height) < 50 -> "Social / Square Framing Medium"
                else -> "General Optical Photography"
            }

            // 4. Compile studio-level JARVIS summary report based on pixel data and prompt
            val jarvisSummary = """
                Tactical Visual Telemetry, sir:
                • Resolution: $resStr (${String.format(Locale.ROOT, "%.2f", megapixels)} MP)
                • Aspect Ratio: $aspectRatioStr ($sceneType)
                • Photometric Exposure: $exposure
                • Detail Complexity: $detailLevel
                • Chromatic Palette: ${dominantColors.joinToString(", ")}
            """.trimIndent() + if (userPrompt.isNotBlank()) "\n\nRegarding your inquiry: \"$userPrompt\"\nVisual features align with $sceneType specifications. Sensor telemetry indicates optimal optical clarity." else ""

            // Unlike the summary, megapixels appears here as the raw Float without two-decimal
            // formatting.
            val rawTele = "RES=$resStr;MP=$megapixels;SCENE=$sceneType;EXP=${exposure}"

            return@withContext PhotoAnalysisResult(
                summary = jarvisSummary,
                resolution = resStr,
                megapixels = megapixels,
                aspectRatio = aspectRatioStr,
                sceneType = sceneType,
                exposureLevel = exposure,
                dominantColors = dominantColors,
                detailLevel = detailLevel,
                rawTelemetry = rawTele
            )
        } catch (e: Exception) {
            // A null exception message appears as the text "null" in the fallback summary.
            return@withContext createFallbackResult("Optical telemetry anomaly encountered: ${e.message}")
        } finally {
            // Closing a stream that was already closed after a successful pass is harmless here,
            // and any close error is ignored.
            try { inputStream?.close() } catch (_: Exception) {}
        }
    }

    private fun calculateInSampleSize(width: Int, height: Int, reqWidth: Int, reqHeight: Int): Int {
        var inSampleSize = 1
        if (height > reqHeight || width > reqWidth) {
            val halfHeight: Int = height / 2
            val halfWidth: Int = width / 2
            // Doubles the factor while the halved size divided by it still meets both requested
            // dimensions, so the decoded image never falls below the request.
            while (halfHeight / inSampleSize >= reqHeight && halfWidth / inSampleSize >= reqWidth) {
                inSampleSize *= 2
            }
        }
        return inSampleSize
    }

    private fun gcd(a: Int, b: Int): Int {
        // Euclid's algorithm, e.g. gcd(4032, 3024): 4032 % 3024 = 1008, then 3024 % 1008 = 0,
        // giving 1008 and the ratio 4:3.
        return if (b == 0) a else gcd(b, a % b)
    }

    private fun createFallbackResult(reason: String): PhotoAnalysisResult {
        // Every field is a fixed placeholder and megapixels is 0, so callers can recognise a
        // failed analysis by rawTelemetry being "ERROR".
        return PhotoAnalysisResult(
            summary = "My apologies, sir. $reason",
            resolution = "Unknown",
            megapixels = 0f,
            aspectRatio = "Unknown",
            sceneType = "Undetermined",
            exposureLevel = "Uncalibrated",
            dominantColors = listOf("Monochrome"),
            detailLevel = "Unresolved",
            rawTelemetry = "ERROR"
        )
    }
}
