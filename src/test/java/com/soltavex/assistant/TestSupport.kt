package com.soltavex.assistant

import android.app.Application
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.soltavex.assistant.ai.LocalAiEngine
import com.soltavex.assistant.data.db.AssistantDatabase
import com.soltavex.assistant.data.model.ChatMessage
import com.soltavex.assistant.service.AiUiState
import com.soltavex.assistant.service.JarvisStateBus
import java.io.ByteArrayOutputStream
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import search.SearchStub

/** Shared set-up for the tests: a fresh database, the network state and the search stand-in. */
object TestSupport {
    private val searchEndpoint: String by lazy {
        SearchStub(File("stubs/search/topics.tsv").toPath()).start(0)
    }

    val app: Application get() = ApplicationProvider.getApplicationContext()

    /** What the app sees at start: a new database, an idle bus, the search service on this machine. */
    fun freshApp(online: Boolean = false) {
        System.setProperty("omni.search.endpoint", searchEndpoint)
        val instance = AssistantDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }
        (instance.get(null) as AssistantDatabase?)?.close()
        instance.set(null, null)
        // The view-model factory keeps the first test's Application; each test has its own.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
        app.deleteDatabase("omni_assistant.db")
        File(app.filesDir, "models").deleteRecursively()
        JarvisStateBus.updateState(AiUiState.IDLE)
        setOnline(online)
    }

    fun setOnline(online: Boolean) {
        val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val capabilities = ShadowNetworkCapabilities.newInstance()
        if (online) shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, capabilities)
    }

    /** The engine as AssistantViewModel creates it. */
    fun engine(online: Boolean = false): LocalAiEngine {
        freshApp(online)
        return LocalAiEngine(app)
    }

    fun LocalAiEngine.ask(prompt: String): ChatMessage = runBlocking { processQuery(prompt) }

    /** A small PNG served at the URI through the shadow content resolver. */
    fun servePng(uri: Uri, width: Int = 40, height: Int = 30) {
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
        val bytes = ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        shadowOf(app.contentResolver).registerInputStreamSupplier(uri) { bytes.inputStream() }
    }
}

/** Runs TestSupport.freshApp before an activity rule launches MainActivity. */
class FreshAppRule(private val online: Boolean = true) : ExternalResource() {
    override fun before() = TestSupport.freshApp(online)
}
