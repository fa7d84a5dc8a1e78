package com.soltavex.assistant.ai

/**
 * Stores optical telemetry parameters and deep visual feature extraction results.
 */
data class PhotoAnalysisResult(
    val summary: String, // Detailed, studio-level structural analysis summary in JARVIS style
    val resolution: String, // e.g. "4032 × 3024"
    val megapixels: Float, // Megapixels count
    val aspectRatio: String, // e.g. "4:3" or "16:9"
    val sceneType: String, // e.g. "Exterior Landscape / Environmental Capture", "Nighttime / Low-Light Environment"
    val exposureLevel: String, // e.g. "Balanced Dynamic Range (index 128/255)"
    val dominantColors: List<String>, // e.g. ["Emerald & Foliage Green (50%)"]
    val detailLevel: String, // e.g. "High-Frequency Detail & Textures", "Smooth / Minimalist Uniform Surfaces"
    val rawTelemetry: String // Raw KV string of analysis parameters for context
)
