package com.soltavex.assistant.ai

import com.soltavex.assistant.data.db.AssistantDatabase
import com.soltavex.assistant.data.model.MemoryCategory
import com.soltavex.assistant.data.model.MemoryItem
import java.util.Locale
import java.util.regex.Pattern
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Memory & Personalization Engine.
 * Detects and extracts facts, preferences, identity details and people
 * from user speech/text. Also supports manual entries and query-based recall.
 */
class MemoryEngine(private val db: AssistantDatabase) {

    // The stored memories as of the engine's last load or write.
    private val _memories = MutableStateFlow<List<MemoryItem>>(emptyList())
    val memories: StateFlow<List<MemoryItem>> = _memories.asStateFlow()

    // 1. Explicit "Remember That" directives
    private val explicitRememberPatterns = listOf(
        Pattern.compile("(?i)^(?:please\\s+)?remember(?:\\s+that)?\\s+(.*)$"),
        Pattern.compile("(?i)^(?:don'?t\\s+forget(?:\\s+that)?)\\s+(.*)$"),
        Pattern.compile("(?i)^(?:keep\\s+in\\s+mind(?:\\s+that)?)\\s+(.*)$"),
        Pattern.compile("(?i)^(?:note\\s+that)\\s+(.*)$")
    )

    // 2. Preference learning directives
    private val preferencePatterns = listOf(
        Pattern.compile("(?i)my\\s+favorite\\s+([a-zA-Z\\s]+?)\\s+is\\s+(.*)"),
        Pattern.compile("(?i)i\\s+(?:really\\s+)?(?:like|love|prefer)\\s+(.*)"),
        Pattern.compile("(?i)i\\s+(?:hate|dislike)\\s+(.*)"),
        Pattern.compile("(?i)i\\s+am\\s+allergic\\s+to\\s+(.*)")
    )

    // 3. Identity & People directives
    private val identityPatterns = listOf(
        Pattern.compile("(?i)my\\s+name\\s+is\\s+([a-zA-Z\\s]+)"),
        Pattern.compile("(?i)i\\s+(?:work|am\\s+working)\\s+as\\s+(?:a\\s+|an\\s+)?(.*)"),
        Pattern.compile("(?i)i\\s+live\\s+in\\s+(.*)"),
        Pattern.compile("(?i)my\\s+(mother|father|sister|brother|wife|husband|daughter|son|friend|boss|doctor|dog|cat|pet)'?s?\\s+name\\s+is\\s+(.*)")
    )

    /**
     * Analyzes user speech or explicit command to extract and save a memory automatically.
     * Returns the saved memory item if found, or null otherwise.
     */
    suspend fun analyzeAndRemember(userPrompt: String): MemoryItem? {
        // Trimming lets the anchored "remember" patterns match input with surrounding spaces; the
        // trimmed text is also what gets stored as originalPrompt.
        val text = userPrompt.trim()

        // Check explicit commands first
        for (pattern in explicitRememberPatterns) {
            val matcher = pattern.matcher(text)
            if (matcher.find()) {
                val factText = matcher.group(1)?.trim() ?: continue
                // Example: "remember that the wifi password is x" gives value "the wifi password
                // is x" and key "The wifi password is".
                val key = extractKey(factText)
                val item = MemoryItem(
                    key = key,
                    value = factText,
                    category = MemoryCategory.FACT,
                    confidence = 1.0f,
                    originalPrompt = text
                )
                db.saveOrUpdateMemory(item)
                getAllMemories()
                return item
            }
        }

        // Check preference learning
        for (pattern in preferencePatterns) {
            val matcher = pattern.matcher(text)
            if (matcher.find()) {
                // The last group is the value in every pattern: group 2 for "my favorite X is Y",
                // group 1 for the others.
                val value = matcher.group(matcher.groupCount())?.trim() ?: continue
                // Only the favorite pattern has a key group, so "my favorite color is blue" keys
                // on "color"; the others key on the first four words of the whole text.
                val key = if (matcher.groupCount() > 1) matcher.group(1)?.trim() else extractKey(text)
                val safeKey = key ?: extractKey(text)
                val item = MemoryItem(
                    key = safeKey,
                    value = text, // Full context statement
                    category = MemoryCategory.PREFERENCE,
                    confidence = 0.95f,
                    originalPrompt = text
                )
                db.saveOrUpdateMemory(item)
                getAllMemories()
                return item
            }
        }

        // Check identity patterns
        for (pattern in identityPatterns) {
            val matcher = pattern.matcher(text)
            if (matcher.find()) {
                // Only the relation pattern has two groups, so its key is the relation word; every
                // other identity pattern uses "Identity".
                val key = if (matcher.groupCount() > 1) matcher.group(1)?.trim() else "Identity"
                val value = matcher.group(matcher.groupCount())?.trim() ?: text
                val safeKey = key ?: "Identity"
                // The key keeps the user's casing under (?i), so "Mother" is lowercased before the
                // PERSON check.
                val category = if (safeKey.lowercase() in listOf("mother", "father", "sister", "brother", "friend", "wife", "husband", "son", "daughter", "boss", "doctor", "dog", "cat", "pet")) {
                    MemoryCategory.PERSON
                } else {
                    MemoryCategory.FACT
                }
                val item = MemoryItem(
                    key = safeKey,
                    value = text,
                    category = category,
                    confidence = 0.95f,
                    originalPrompt = text
                )
                db.saveOrUpdateMemory(item)
                getAllMemories()
                return item
            }
        }

        return null
    }

    /**
     * Retrieves memories relevant to the given query.
     */
    suspend fun recallRelevantMemories(query: String): List<MemoryItem> {
        // Lowercasing applies only to the phrase check; the database receives the query unchanged.
        val lowerQuery = query.lowercase()
        
        // If user asks "What do you remember?" or "Who am I?", return top memories
        if (lowerQuery.contains("what do you remember") || 
            lowerQuery.contains("what do you know about me") || 
            lowerQuery.contains("show my memory") ||
            lowerQuery.contains("who am i")) {
            // At most ten memories are returned for these overview questions.
            return db.getAllMemories().take(10)
        }

        // Otherwise let the database match memories against the query
        return db.findMemoriesForQuery(query)
    }

    /**
     * Retrieves all stored memories.
     */
    suspend fun getAllMemories(): List<MemoryItem> {
        return db.getAllMemories().also { _memories.value = it }
    }

    /**
     * Counts the stored memories by age: working = accessed in the last 10 minutes, short-term =
     * created in the last 24 hours, long-term = created earlier, indexed = all of them.
     */
    fun getMemoryStats(): Map<String, Int> {
        val now = System.currentTimeMillis()
        val all = _memories.value
        val dayAgo = now - 24 * 60 * 60 * 1000L
        return mapOf(
            "Total Working Memories" to all.count { it.lastAccessedAt >= now - 10 * 60 * 1000L },
            "Total Short-Term Memories" to all.count { it.createdAt >= dayAgo },
            "Total Long-Term Memories" to all.count { it.createdAt < dayAgo },
            "Indexed Vector Embeddings" to all.size
        )
    }

    /**
     * Deletes a specific memory item.
     */
    suspend fun deleteMemory(id: String) {
        db.deleteMemory(id)
        getAllMemories()
    }

    /**
     * Clears all stored memories.
     */
    suspend fun clearAll() {
        db.clearAllMemories()
        getAllMemories()
    }

    /**
     * Manually adds a memory item.
     */
    suspend fun addManualMemory(key: String, value: String, category: MemoryCategory): MemoryItem {
        val item = MemoryItem(
            key = key.trim(),
            value = value.trim(),
            category = category,
            confidence = 1.0f,
            originalPrompt = "Manual entry"
        )
        db.saveOrUpdateMemory(item)
        getAllMemories()
        return item
    }

    // Builds a key from the first four words, capitalizing the first letter
    private fun extractKey(text: String): String {
        val words = text.split("\\s+".toRegex()).take(4)
        // Locale.ROOT keeps capitalization independent of the device locale; empty text yields an
        // empty key.
        return words.joinToString(" ").replaceFirstChar { if (it.isLowerCase()) it.titlecase(Locale.ROOT) else it.toString() }
    }
}
