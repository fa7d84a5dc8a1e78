/*
 * Carries the query, the summary text and the web sources that support it.
 */
package com.soltavex.assistant.ai

import com.soltavex.assistant.data.model.WebSource

data class SearchSynthesis(
    val query: String,
    val summary: String,
    val sources: List<WebSource>
)
