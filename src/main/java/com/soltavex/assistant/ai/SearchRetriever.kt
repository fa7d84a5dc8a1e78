/*
 * Queries an Instant Answer JSON endpoint on the IO dispatcher and turns the reply into a
 * SearchSynthesis of one summary plus WebSource citations. The abstract, when present, becomes the
 * summary and the first source, and up to four related topics add further sources and supply the
 * summary if the abstract was empty. A non-200 response or any exception is printed or ignored
 * rather than thrown. An empty summary then gets a canned message and Google and Wikipedia search
 * links in its place.
 */
package com.soltavex.assistant.ai

import com.soltavex.assistant.data.model.WebSource
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlin.math.min
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * endpoint is the Instant Answer service's address; the system property omni.search.endpoint
 * points it elsewhere (the stand-in in stubs/ when run here).
 */
class SearchRetriever(
    private val endpoint: String = System.getProperty("omni.search.endpoint") ?: "https://api.duckduckgo.com/"
) {

    /**
     * Searches the DuckDuckGo Instant Answer API and returns a summary with its sources.
     * If no summary could be retrieved, falls back to Google and Wikipedia search links.
     */
    suspend fun searchWeb(query: String): SearchSynthesis = withContext(Dispatchers.IO) {
        // Both values are filled from the parsed response first, and the fallback block below only
        // writes to them when the summary is still empty.
        val sources = mutableListOf<WebSource>()
        var combinedSummary = ""

        try {
            val encodedQuery = URLEncoder.encode(query, "UTF-8")
            // The endpoint is joined directly to "?q=", so a configured endpoint must not already
            // carry a query string.
            val urlStr = "$endpoint?q=$encodedQuery&format=json&no_html=1&skip_disambig=1"
            
            val url = URL(urlStr)
            val conn = url.openConnection() as HttpURLConnection
            // Connect and read each time out after 6000 ms, and a timeout lands in the catch block
            // below.
            conn.connectTimeout = 6000
            conn.readTimeout = 6000
            conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Android; Mobile; rv:109.0) Gecko/109.0 Firefox/118.0")
            
            // Only HTTP 200 is parsed; any other status leaves the summary empty, which triggers
            // the fallback links.
            if (conn.responseCode == HttpURLConnection.HTTP_OK) {
                val reader = BufferedReader(InputStreamReader(conn.inputStream))
                val response = reader.use { it.readText() }

                val json = JSONObject(response)
                val abstractText = json.optString("AbstractText", "")
                json.optString("AbstractSource", "Wikipedia")
                val abstractUrl = json.optString("AbstractURL", "")

                if (abstractText.isNotEmpty()) {
                    combinedSummary = abstractText
                    sources.add(WebSource(
                        title = json.optString("Heading", query),
                        snippet = abstractText,
                        url = if (abstractUrl.isNotEmpty()) abstractUrl else "https://google.com/search?q=$encodedQuery"
                    ))
                }

                // Retrieve related topics as alternative web citations
                val relatedTopics = json.optJSONArray("RelatedTopics")
                if (relatedTopics != null) {
                    // Only indexes 0 to 3 are examined, e.g. 10 topics give at most 4 sources;
                    // entries that are not objects or have empty Text still use up one of the four
                    // slots.
                    for (i in 0 until min(relatedTopics.length(), 4)) {
                        val topicObj = relatedTopics.optJSONObject(i)
                        if (topicObj != null) {
                            val text = topicObj.optString("Text", "")
                            val firstUrl = topicObj.optString("FirstURL", "")
                            if (text.isNotEmpty()) {
                                // The first non-empty topic text stands in as the summary only
                                // when no abstract was found.
                                if (combinedSummary.isEmpty()) {
                                    combinedSummary = text
                                }
                                // A 75-character text becomes its first 60 characters plus "...",
                                // 63 in all; 60 or fewer are kept whole.
                                val sourceTitle = text.take(60) + if (text.length > 60) "..." else ""
                                sources.add(WebSource(
                                    title = sourceTitle,
                                    snippet = text,
                                    url = if (firstUrl.isNotEmpty()) firstUrl else "https://google.com/search?q=$encodedQuery"
                                ))
                            }
                        }
                    }
                }
            }
        } catch (e: Exception) {
            // Sources added before a failure are kept, and if no summary was set the fallback
            // links are appended after them.
            e.printStackTrace()
        }

        // No summary retrieved: fall back to plain search links
        if (combinedSummary.isEmpty()) {
            val googleUrl = "https://www.google.com/search?q=" + URLEncoder.encode(query, "UTF-8")
            combinedSummary = "Here are the live Google Search results for \"$query\"."
            sources.add(WebSource("Google Search: $query", "Live web search results, news, and knowledge cards from Google.", googleUrl))
            val wikiUrl = "https://en.wikipedia.org/wiki/Special:Search?search=" + URLEncoder.encode(query, "UTF-8")
            sources.add(WebSource("Wikipedia Search", "Encyclopedic knowledge and verified facts.", wikiUrl))
        }

        SearchSynthesis(
            query = query,
            summary = combinedSummary,
            sources = sources
        )
    }
}
