/*
 * Immutable value bundling interaction and learned-rule counts, a success rate, a summary and
 * recent optimizations.
 */
package com.soltavex.assistant.ai

data class EvolutionReport(
    val totalInteractions: Int,
    val localSuccessRate: Float,
    val totalShortcutsLearned: Int,
    val activeCorrectionRules: Int,
    val insightsSummary: String,
    val recentOptimizations: List<String>
)
