/*
 * Stores the assistant's memories, interaction logs, learned shortcuts, correction rules, notes
 * and continual-training records in one SQLite file, through a single process-wide helper from
 * getInstance. Each public operation is a suspend function that moves to Dispatchers.IO, opens the
 * readable or writable handle, and maps rows to or from the model classes by fixed column
 * positions. Keyword searches load every row into memory and match whitespace tokens in Kotlin
 * rather than in SQL. Memory lookups also write back access metrics. Shortcut lookup uses a SQL
 * substring match ranked by usage.
 */
package com.soltavex.assistant.data.db

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.soltavex.assistant.data.model.ContinualTrainingRecord
import com.soltavex.assistant.data.model.CorrectionRule
import com.soltavex.assistant.data.model.InteractionLogItem
import com.soltavex.assistant.data.model.LearnedShortcut
import com.soltavex.assistant.data.model.MemoryCategory
import com.soltavex.assistant.data.model.MemoryItem
import com.soltavex.assistant.data.model.NoteItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Central native SQLite database engine for OmniAssistant.
 * Maintains memory index, interaction logs, custom shortcuts, and user corrections.
 */
class AssistantDatabase(context: Context) : SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {

    /**
     * File name and schema version handed to SQLiteOpenHelper; raising the version triggers
     * onUpgrade on existing installs.
     */
    companion object {
        private const val DATABASE_NAME = "omni_assistant.db"
        private const val DATABASE_VERSION = 1

        /**
         * Volatile so a thread that skips the synchronized block still sees a fully constructed
         * helper written by another thread.
         */
        @Volatile
        private var INSTANCE: AssistantDatabase? = null

        /**
         * Double-checked locking: the fast path returns an existing instance without locking, and
         * the second null check inside the lock stops two racing callers from each building a
         * helper. The application context is stored so the singleton does not keep an Activity
         * alive.
         */
        fun getInstance(context: Context): AssistantDatabase {
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: AssistantDatabase(context.applicationContext).also { INSTANCE = it }
            }
        }
    }

    /**
     * Runs once, when the database file has no tables yet. Every table uses a TEXT id supplied by
     * the caller as primary key, and timestamps are INTEGER values that the readers fetch with
     * getLong.
     */
    override fun onCreate(db: SQLiteDatabase) {
        // 1. Memories Index
        db.execSQL("""
            CREATE TABLE memories (
                id TEXT PRIMARY KEY,
                key_name TEXT NOT NULL,
                val_text TEXT NOT NULL,
                category TEXT NOT NULL,
                confidence REAL DEFAULT 1.0,
                created_at INTEGER NOT NULL,
                last_accessed_at INTEGER NOT NULL,
                access_count INTEGER DEFAULT 1,
                source_query TEXT
            )
        """.trimIndent())

        // 2. Interaction Logs Index
        db.execSQL("""
            CREATE TABLE interaction_logs (
                id TEXT PRIMARY KEY,
                user_prompt TEXT NOT NULL,
                parsed_intent TEXT NOT NULL,
                is_local INTEGER NOT NULL,
                success INTEGER NOT NULL,
                feedback TEXT,
                created_at INTEGER NOT NULL
            )
        """.trimIndent())

        // 3. Learned Shortcuts Index
        db.execSQL("""
            CREATE TABLE learned_shortcuts (
                id TEXT PRIMARY KEY,
                trigger_pattern TEXT UNIQUE NOT NULL,
                action_type TEXT NOT NULL,
                parameters_json TEXT,
                usage_count INTEGER DEFAULT 1,
                last_used_at INTEGER NOT NULL
            )
        """.trimIndent())

        // 4. Correction Rules Index
        db.execSQL("""
            CREATE TABLE correction_rules (
                id TEXT PRIMARY KEY,
                trigger_keyword TEXT NOT NULL,
                wrong_intent TEXT NOT NULL,
                corrected_intent TEXT NOT NULL,
                created_at INTEGER NOT NULL
            )
        """.trimIndent())

        // 5. Notes Index
        db.execSQL("""
            CREATE TABLE notes (
                id TEXT PRIMARY KEY,
                title TEXT NOT NULL,
                content TEXT NOT NULL,
                timestamp INTEGER NOT NULL
            )
        """.trimIndent())

        // 6. Continual Training Index
        db.execSQL("""
            CREATE TABLE IF NOT EXISTS continual_training (
                id TEXT PRIMARY KEY,
                topic_key TEXT NOT NULL,
                distilled_knowledge TEXT NOT NULL,
                training_weight REAL DEFAULT 1.0,
                source TEXT NOT NULL,
                learned_at INTEGER NOT NULL
            )
        """.trimIndent())
    }

    /**
     * Every version change, up or down in number, drops all six tables and rebuilds them empty, so
     * any schema bump erases all stored user data.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        db.execSQL("DROP TABLE IF EXISTS memories")
        db.execSQL("DROP TABLE IF EXISTS interaction_logs")
        db.execSQL("DROP TABLE IF EXISTS learned_shortcuts")
        db.execSQL("DROP TABLE IF EXISTS correction_rules")
        db.execSQL("DROP TABLE IF EXISTS notes")
        db.execSQL("DROP TABLE IF EXISTS continual_training")
        onCreate(db)
    }

    // --- MEMORY OPERATIONS ---

    suspend fun saveOrUpdateMemory(item: MemoryItem): Unit = withContext(Dispatchers.IO) {
        val db = writableDatabase
        // Every column is written, because the REPLACE below deletes the old row and inserts this
        // one; a field left out would fall back to its default rather than keep its old value.
        val values = ContentValues().apply {
            put("id", item.id)
            put("key_name", item.key)
            put("val_text", item.value)
            put("category", item.category.name)
            put("confidence", item.confidence)
            put("created_at", item.createdAt)
            put("last_accessed_at", item.lastAccessedAt)
            put("access_count", item.accessCount)
            put("source_query", item.originalPrompt)
        }
        // Conflict on the id primary key replaces the row, so calling again with the same id
        // updates the memory instead of adding a duplicate.
        db.insertWithOnConflict("memories", null, values, SQLiteDatabase.CONFLICT_REPLACE)
    }

    suspend fun getAllMemories(): List<MemoryItem> = withContext(Dispatchers.IO) {
        val list = mutableListOf<MemoryItem>()
        // Newest-accessed first. The cursor indices used below (0 = id through 8 = source_query)
        // depend on this column order.
        val cursor = readableDatabase.rawQuery("SELECT id, key_name, val_text, category, confidence, created_at, last_accessed_at, access_count, source_query FROM memories ORDER BY last_accessed_at DESC", null)
        cursor.use {
            while (it.moveToNext()) {
                val catStr = it.getString(3)
                // A category string that no longer names an enum constant, for example after a
                // constant is renamed, is read as FACT instead of failing the whole load.
                val category = try {
                    MemoryCategory.valueOf(catStr)
                } catch (e: Exception) {
                    MemoryCategory.FACT
                }
                list.add(
                    MemoryItem(
                        id = it.getString(0),
                        key = it.getString(1),
                        value = it.getString(2),
                        category = category,
                        confidence = it.getFloat(4),
                        createdAt = it.getLong(5),
                        lastAccessedAt = it.getLong(6),
                        accessCount = it.getInt(7),
                        originalPrompt = it.getString(8) ?: ""
                    )
                )
            }
        }
        list
    }

    suspend fun findMemoriesForQuery(query: String): List<MemoryItem> = withContext(Dispatchers.IO) {
        val all = getAllMemories()
        val lowerQuery = query.lowercase()
        // Splits on runs of whitespace and keeps tokens of three or more characters. For example,
        // "is my dog ok" keeps only "dog", and leading spaces produce an empty token that this
        // filter also drops.
        val tokens = lowerQuery.split("\\s+".toRegex()).filter { it.length > 2 }

        // A query made only of short words, or a blank query, matches nothing and causes no
        // database writes.
        if (tokens.isEmpty()) return@withContext emptyList()

        val matches = all.filter { item ->
            val combined = (item.key + " " + item.value).lowercase()
            // A plain substring test on key and value joined, so a memory matches when any single
            // token appears anywhere. For example, the token "cat" also matches "category".
            tokens.any { token -> combined.contains(token) }
        }

        // Update access metrics for matched memories
        val db = writableDatabase
        // Each matched row is updated on its own with the current time and count + 1. A memory at
        // accessCount 3 is stored as 4, which also moves it to the front of the next
        // getAllMemories result.
        matches.forEach { match ->
            val values = ContentValues().apply {
                put("last_accessed_at", System.currentTimeMillis())
                put("access_count", match.accessCount + 1)
            }
            db.update("memories", values, "id = ?", arrayOf(match.id))
        }

        // The returned items are the copies read before the update, so their accessCount and
        // lastAccessedAt still hold the previous values.
        matches
    }

    suspend fun deleteMemory(id: String): Unit = withContext(Dispatchers.IO) {
        writableDatabase.delete("memories", "id = ?", arrayOf(id))
    }

    /**
     * Passing null as the where clause deletes every row in memories.
     */
    suspend fun clearAllMemories(): Unit = withContext(Dispatchers.IO) {
        writableDatabase.delete("memories", null, null)
    }

    // --- INTERACTION LOGS OPERATIONS ---

    suspend fun logInteraction(log: InteractionLogItem): Unit = withContext(Dispatchers.IO) {
        val values = ContentValues().apply {
            put("id", log.id)
            put("user_prompt", log.userPrompt)
            put("parsed_intent", log.parsedIntent)
            // SQLite has no boolean type, so the flags are stored as 1/0 and read back by
            // comparing with 1.
            put("is_local", if (log.isLocal) 1 else 0)
            put("success", if (log.success) 1 else 0)
            put("feedback", log.feedback)
            put("created_at", log.createdAt)
        }
        // Plain insert with no conflict strategy. Android's insert returns -1 instead of throwing
        // when the id already exists, so a repeated log id is silently not stored.
        writableDatabase.insert("interaction_logs", null, values)
    }

    suspend fun getInteractionLogs(limit: Int = 50): List<InteractionLogItem> = withContext(Dispatchers.IO) {
        val list = mutableListOf<InteractionLogItem>()
        // The limit is bound as a string argument and returns the newest entries first; with the
        // default, the 50 most recent.
        val cursor = readableDatabase.rawQuery(
            "SELECT id, user_prompt, parsed_intent, is_local, success, feedback, created_at FROM interaction_logs ORDER BY created_at DESC LIMIT ?",
            arrayOf(limit.toString())
        )
        cursor.use {
            while (it.moveToNext()) {
                list.add(
                    InteractionLogItem(
                        id = it.getString(0),
                        userPrompt = it.getString(1),
                        parsedIntent = it.getString(2),
                        isLocal = it.getInt(3) == 1,
                        success = it.getInt(4) == 1,
                        feedback = it.getString(5) ?: "",
                        createdAt = it.getLong(6)
                    )
                )
            }
        }
        list
    }

    // --- SHORTCUTS OPERATIONS ---

    suspend fun registerOrUpdateShortcut(shortcut: LearnedShortcut): Unit = withContext(Dispatchers.IO) {
        val db = writableDatabase
        val values = ContentValues().apply {
            put("id", shortcut.id)
            // Patterns are stored lowercased and trimmed so they compare directly with the equally
            // normalized query in findLearnedShortcut.
            put("trigger_pattern", shortcut.triggerPattern.lowercase().trim())
            put("action_type", shortcut.actionType)
            put("parameters_json", shortcut.parametersJson)
            put("usage_count", shortcut.usageCount)
            put("last_used_at", shortcut.lastUsedAt)
        }
        // REPLACE fires on either the id key or the UNIQUE trigger_pattern. Saving " Open Camera "
        // under a new id therefore removes any older row whose pattern is "open camera".
        db.insertWithOnConflict("learned_shortcuts", null, values, SQLiteDatabase.CONFLICT_REPLACE)
    }

    suspend fun findLearnedShortcut(query: String): LearnedShortcut? = withContext(Dispatchers.IO) {
        val q = query.lowercase().trim()
        // A row matches when the normalized query equals the pattern, or contains it as a
        // substring through LIKE. For example, "please open camera now" matches the pattern "open
        // camera". Among matches, the highest usage_count wins. Any % or _ inside a stored pattern
        // acts as a LIKE wildcard.
        val cursor = readableDatabase.rawQuery(
            "SELECT id, trigger_pattern, action_type, parameters_json, usage_count, last_used_at FROM learned_shortcuts WHERE trigger_pattern = ? OR ? LIKE ('%' || trigger_pattern || '%') ORDER BY usage_count DESC LIMIT 1",
            arrayOf(q, q)
        )
        var match: LearnedShortcut? = null
        cursor.use {
            // At most one row comes back because of LIMIT 1. With no match, null is returned. A
            // null parameters_json is read as "{}" so callers always get a JSON object string.
            if (it.moveToNext()) {
                match = LearnedShortcut(
                    id = it.getString(0),
                    triggerPattern = it.getString(1),
                    actionType = it.getString(2),
                    parametersJson = it.getString(3) ?: "{}",
                    usageCount = it.getInt(4),
                    lastUsedAt = it.getLong(5)
                )
            }
        }
        match
    }

    suspend fun getAllLearnedShortcuts(): List<LearnedShortcut> = withContext(Dispatchers.IO) {
        val list = mutableListOf<LearnedShortcut>()
        // Most-used shortcuts first, mapped the same way as in findLearnedShortcut.
        val cursor = readableDatabase.rawQuery("SELECT id, trigger_pattern, action_type, parameters_json, usage_count, last_used_at FROM learned_shortcuts ORDER BY usage_count DESC", null)
        cursor.use {
            while (it.moveToNext()) {
                list.add(
                    LearnedShortcut(
                        id = it.getString(0),
                        triggerPattern = it.getString(1),
                        actionType = it.getString(2),
                        parametersJson = it.getString(3) ?: "{}",
                        usageCount = it.getInt(4),
                        lastUsedAt = it.getLong(5)
                    )
                )
            }
        }
        list
    }

    // --- CORRECTION RULES OPERATIONS ---

    suspend fun addCorrectionRule(rule: CorrectionRule): Unit = withContext(Dispatchers.IO) {
        val values = ContentValues().apply {
            put("id", rule.id)
            // Only the keyword is normalized; both intent strings are stored exactly as given.
            put("trigger_keyword", rule.triggerKeyword.lowercase().trim())
            put("wrong_intent", rule.wrongIntent)
            put("corrected_intent", rule.correctedIntent)
            put("created_at", rule.createdAt)
        }
        // A plain insert, so rules sharing a keyword are all kept as separate rows. A repeated id
        // is not stored, because insert returns -1.
        writableDatabase.insert("correction_rules", null, values)
    }

    suspend fun getAllCorrectionRules(): List<CorrectionRule> = withContext(Dispatchers.IO) {
        val list = mutableListOf<CorrectionRule>()
        // Newest rule first, so a caller scanning in list order meets the latest correction for a
        // keyword before older ones.
        val cursor = readableDatabase.rawQuery("SELECT id, trigger_keyword, wrong_intent, corrected_intent, created_at FROM correction_rules ORDER BY created_at DESC", null)
        cursor.use {
            while (it.moveToNext()) {
                list.add(
                    CorrectionRule(
                        id = it.getString(0),
                        triggerKeyword = it.getString(1),
                        wrongIntent = it.getString(2),
                        correctedIntent = it.getString(3),
                        createdAt = it.getLong(4)
                    )
                )
            }
        }
        list
    }

    // --- NOTES OPERATIONS ---

    suspend fun saveNote(title: String, content: String): NoteItem = withContext(Dispatchers.IO) {
        // The id and timestamp are not passed here, so they come from NoteItem's own defaults.
        val item = NoteItem(title = title, content = content)
        val values = ContentValues().apply {
            put("id", item.id)
            put("title", item.title)
            put("content", item.content)
            put("timestamp", item.timestamp)
        }
        writableDatabase.insert("notes", null, values)
        // The saved item is returned so the caller learns the id and timestamp that NoteItem
        // produced.
        item
    }

    suspend fun getAllNotes(): List<NoteItem> = withContext(Dispatchers.IO) {
        val list = mutableListOf<NoteItem>()
        val cursor = readableDatabase.rawQuery("SELECT id, title, content, timestamp FROM notes ORDER BY timestamp DESC", null)
        cursor.use {
            while (it.moveToNext()) {
                list.add(
                    NoteItem(
                        id = it.getString(0),
                        title = it.getString(1),
                        content = it.getString(2),
                        timestamp = it.getLong(3)
                    )
                )
            }
        }
        list
    }

    // --- Continual Training Operations ---

    suspend fun saveContinualTrainingRecord(record: ContinualTrainingRecord): Unit = withContext(Dispatchers.IO) {
        val values = ContentValues().apply {
            put("id", record.id)
            // The topic is normalized like shortcut triggers; the knowledge text and source are
            // stored unchanged.
            put("topic_key", record.topicKey.lowercase().trim())
            put("distilled_knowledge", record.distilledKnowledge)
            put("training_weight", record.trainingWeight)
            put("source", record.source)
            put("learned_at", record.learnedAt)
        }
        // Saving a record whose id already exists replaces it. Two records with different ids and
        // the same topic are both kept.
        writableDatabase.insertWithOnConflict("continual_training", null, values, SQLiteDatabase.CONFLICT_REPLACE)
    }

    suspend fun getAllContinualTrainingRecords(): List<ContinualTrainingRecord> = withContext(Dispatchers.IO) {
        val list = mutableListOf<ContinualTrainingRecord>()
        // Newest first by learned_at. The getFloat/getLong indices below follow this select order.
        val cursor = readableDatabase.rawQuery(
            "SELECT id, topic_key, distilled_knowledge, training_weight, source, learned_at FROM continual_training ORDER BY learned_at DESC",
            null
        )
        cursor.use {
            while (it.moveToNext()) {
                list.add(
                    ContinualTrainingRecord(
                        id = it.getString(0),
                        topicKey = it.getString(1),
                        distilledKnowledge = it.getString(2),
                        trainingWeight = it.getFloat(3),
                        source = it.getString(4),
                        learnedAt = it.getLong(5)
                    )
                )
            }
        }
        list
    }

    suspend fun searchContinualKnowledge(query: String): List<ContinualTrainingRecord> = withContext(Dispatchers.IO) {
        val all = getAllContinualTrainingRecords()
        val lowerQuery = query.lowercase()
        // Uses the same tokenizing rule as findMemoriesForQuery: whitespace split, tokens of at
        // least three characters, and an empty result when none remain.
        val tokens = lowerQuery.split("\\s+".toRegex()).filter { it.length > 2 }

        if (tokens.isEmpty()) return@withContext emptyList()

        // Matching only filters, so results keep the learned_at order. Unlike memory lookups, no
        // row is rewritten here.
        all.filter { record ->
            val text = (record.topicKey + " " + record.distilledKnowledge).lowercase()
            tokens.any { token -> text.contains(token) }
        }
    }
}
