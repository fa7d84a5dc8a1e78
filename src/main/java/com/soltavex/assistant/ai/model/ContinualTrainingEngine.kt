/*
 * Turns text from online interactions into ContinualTrainingRecord rows in AssistantDatabase,
 * keyed by a short topic drawn from the prompt, and reads them back for offline lookup and a
 * progress report. trainOnInteraction trims, filters and normalizes before saving, while the read
 * methods pass straight through to database queries. Saving runs on the Default dispatcher, and
 * reads run in the caller's context.
 */
package com.soltavex.assistant.ai.model

import com.soltavex.assistant.data.db.AssistantDatabase
import com.soltavex.assistant.data.model.ContinualTrainingRecord
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ContinualTrainingEngine(private val db: AssistantDatabase) {

    /**
     * Stores knowledge gained during online (live synthesis/search) interactions
     * so that it can be looked up offline later.
     */
    suspend fun trainOnInteraction(
        userPrompt: String,
        knowledgeText: String,
        source: String = "Online Live Synthesis"
    ): Unit = withContext(Dispatchers.Default) {
        val cleanPrompt = userPrompt.trim()
        val cleanKnowledge = knowledgeText.trim()

        // Knowledge shorter than 10 characters after trimming is dropped without a database write.
        if (cleanKnowledge.length < 10) return@withContext

        // Extract dynamic topic key
        val topicKey = extractTopicKey(cleanPrompt)

        val record = ContinualTrainingRecord(
            topicKey = topicKey,
            distilledKnowledge = cleanKnowledge.replace(Regex("\n+"), " ").take(300),
            source = source,
            trainingWeight = 1.0f,
            learnedAt = System.currentTimeMillis()
        )
        db.saveContinualTrainingRecord(record)
    }

    suspend fun getTrainedKnowledgeForOffline(query: String): List<ContinualTrainingRecord> {
        return db.searchContinualKnowledge(query)
    }

    suspend fun getTrainingReport(): TrainingProgressReport {
        val records = db.getAllContinualTrainingRecords()
        // The latest topic is whichever record the database query returns first; with no records
        // it reads "None".
        val lastTopic = records.firstOrNull()?.topicKey ?: "None"
        return TrainingProgressReport(
            totalNodesLearned = records.size,
            latestTopicTrained = lastTopic,
            trainingStatus = if (records.isNotEmpty()) "Active (Offline Model Synced)" else "Initialized"
        )
    }

    private fun extractTopicKey(prompt: String): String {
        val stopWords = setOf("what", "is", "the", "who", "where", "how", "why", "can", "you", "tell", "me", "about", "search", "google", "for", "a", "an")
        // Lowercases, then strips everything except ASCII letters, digits and whitespace, so
        // accented letters are removed.
        val cleaned = prompt.lowercase(Locale.ROOT).replace(Regex("[^a-zA-Z0-9\\s]"), "")
        // Words of two letters or fewer are dropped along with stop words, which also removes
        // empty strings left by leading spaces.
        val words = cleaned.split(Regex("\\s+")).filter { it !in stopWords && it.length > 2 }
        // Example: "What is the capital of France?" becomes "capital france", since "of" is too
        // short and the rest are stop words.
        return if (words.isNotEmpty()) {
            words.take(3).joinToString(" ")
        } else {
            // When no word survives, e.g. "Who is he?", the key is the first 20 characters of the
            // trimmed prompt as typed.
            prompt.take(20)
        }
    }
}
