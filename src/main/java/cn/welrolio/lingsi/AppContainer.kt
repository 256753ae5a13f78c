/*
 * Builds the app's shared services for one Application and wires them together: settings and
 * toasts, a session that owns the API client, an upload service and queue, a heartbeat reporter,
 * and an update manager that reuses the image-caching HTTP client. The session, upload queue and
 * heartbeat share one main-thread scope. The container also holds hand-off state between screens:
 * file-change events, update-check events, a pending link upload, support feedback text and
 * one-shot upload records.
 */
package cn.welrolio.lingsi

import android.app.Application
import cn.welrolio.lingsi.core.model.AppUpdateCheck
import cn.welrolio.lingsi.core.model.UploadRecord
import cn.welrolio.lingsi.core.network.ApiClient
import cn.welrolio.lingsi.core.network.UploadService
import cn.welrolio.lingsi.core.network.heartbeat
import cn.welrolio.lingsi.core.network.shortLink
import cn.welrolio.lingsi.core.storage.AppSettings
import cn.welrolio.lingsi.core.storage.SecureStore
import cn.welrolio.lingsi.core.ui.ToastCenter
import cn.welrolio.lingsi.core.update.AppUpdateManager
import cn.welrolio.lingsi.feature.upload.UploadQueue
import cn.welrolio.lingsi.session.HeartbeatReporter
import cn.welrolio.lingsi.session.SessionStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import okhttp3.Cache
import okhttp3.OkHttpClient
import java.io.File

class AppContainer(val app: Application) {
    val scope: CoroutineScope = MainScope()
    val settings = AppSettings(app)
    val toast = ToastCenter(app)
    val session = SessionStore(SecureStore(app), toast, scope)
    /**
     * Reads session.api on every access, so callers get whatever client the session holds now,
     * while the uploader on the next line keeps the client it got at construction.
     */
    val api: ApiClient get() = session.api
    val uploader = UploadService(session.api)
    val uploads = UploadQueue(uploader, settings, toast, scope)

    /**
     * Goes through the api getter, so each heartbeat uses the session's current client.
     */
    val heartbeat = HeartbeatReporter(scope) { api.heartbeat(it) }

    // Shared client with a 300 MB disk cache under cacheDir/images.
    val imageHttp by lazy {
        OkHttpClient.Builder()
            .cache(Cache(File(app.cacheDir, "images"), 300L * 1024 * 1024))
            .build()
    }
    val appUpdates = AppUpdateManager(app, imageHttp)
    /**
     * replay = 1 hands the latest check to collectors that subscribe later.
     */
    val appUpdateEvents = MutableSharedFlow<AppUpdateCheck>(replay = 1, extraBufferCapacity = 1)

    private val _fileChanges = MutableSharedFlow<FileChange>(extraBufferCapacity = 16)
    val fileChanges: SharedFlow<FileChange> = _fileChanges

    fun publish(change: FileChange) {
        // tryEmit does not suspend and returns false when the 16-slot buffer is full, so that
        // change is dropped; with no collector and no replay the event is lost.
        _fileChanges.tryEmit(change)
    }

    suspend fun createWatermarkShortLink(url: String, onError: (String?) -> Unit, onDone: () -> Unit) {
        // onDone runs after both success and failure, and onError may receive a null message.
        try { toast.copy(api.shortLink(url).url, "短链接已复制") } catch (e: Exception) { onError(e.message) } finally { onDone() }
    }

    val pendingLinkUpload = MutableStateFlow<String?>(null)

    var pendingSupportFeedback: String? = null

    private var pendingToolRecords: List<UploadRecord> = emptyList()

    fun setPendingToolRecords(records: List<UploadRecord>) {
        pendingToolRecords = records
    }

    /**
     * Clears the stored list as it returns it, so a second call returns an empty list.
     */
    fun consumePendingToolRecords(): List<UploadRecord> {
        val records = pendingToolRecords
        pendingToolRecords = emptyList()
        return records
    }
}
