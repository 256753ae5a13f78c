/*
 * Hosts the Compose app root and turns share intents into upload work. handleShare runs on first
 * creation and on every new intent. It reads streams or text from the share, then clears the
 * intent's action. It stages files on the IO dispatcher and enqueues them with the current upload
 * directory and random-path settings. Text made only of links goes to pendingLinkUpload instead.
 * Once content is accepted, it may ask for notification permission and emits on showUploads.
 */
package cn.welrolio.lingsi

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.core.content.IntentCompat
import androidx.lifecycle.lifecycleScope
import cn.welrolio.lingsi.core.ui.LingsiTheme
import cn.welrolio.lingsi.feature.upload.UploadStaging
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainActivity : ComponentActivity() {

    /**
     * Resolved from the application on every read, so the application must be a LingsiApplication.
     */
    internal val container: AppContainer
        get() = (application as LingsiApplication).container

    // 分享入口要跳到上传页：把事件透传给应用根
    val showUploads = MutableSharedFlow<Unit>(extraBufferCapacity = 1)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent {
            LingsiTheme {
                LingsiAppRoot(
                    container = container,
                    showUploads = showUploads,
                    onDeclinePrivacy = { finish() }
                )
            }
        }
        // Skipped after recreation, so the intent that started the activity is not handled a
        // second time.
        if (savedInstanceState == null) handleShare(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleShare(intent)
    }

    private fun handleShare(intent: Intent?) {
        if (intent == null) return
        val action = intent.action ?: return
        // Any action other than SEND or SEND_MULTIPLE returns here and leaves the intent
        // untouched.
        val uris: List<Uri> = when (action) {
            Intent.ACTION_SEND -> listOfNotNull(
                IntentCompat.getParcelableExtra(intent, Intent.EXTRA_STREAM, Uri::class.java)
            )
            Intent.ACTION_SEND_MULTIPLE ->
                IntentCompat.getParcelableArrayListExtra(intent, Intent.EXTRA_STREAM, Uri::class.java).orEmpty()
            else -> return
        }
        // Text is read even when streams are present, but it is only used if no stream could be
        // staged.
        val text = intent.getStringExtra(Intent.EXTRA_TEXT)?.trim().orEmpty()
        // 消费掉 action，避免同一个 Intent 被重复处理
        intent.action = null

        lifecycleScope.launch {
            // Each URI is staged on its own, and a failure yields null and is dropped. One
            // unreadable URI does not block the rest, and if all fail the text branch is tried.
            val staged = withContext(Dispatchers.IO) {
                uris.mapNotNull { uri ->
                    runCatching { UploadStaging.stage(this@MainActivity, uri, "share") }.getOrNull()
                }
            }
            val settings = container.settings
            when {
                staged.isNotEmpty() ->
                    container.uploads.enqueue(staged, settings.uploadDirectory.value, settings.randomPath.value)
                text.isNotEmpty() -> {
                    val isLink = text.split(Regex("\\s+")).filter { it.isNotEmpty() }.all {
                        it.startsWith("http://") || it.startsWith("https://")
                    }
                    if (isLink) {
                        container.pendingLinkUpload.value = text
                    } else {
                        // Non-link text becomes a UTF-8 .txt file whose timestamped name uses the
                        // "share" prefix.
                        val file = withContext(Dispatchers.IO) {
                            UploadStaging.stage(
                                this@MainActivity, text.toByteArray(Charsets.UTF_8),
                                UploadStaging.timestampedName("share", "txt")
                            )
                        }
                        container.uploads.enqueue(listOf(file), settings.uploadDirectory.value, settings.randomPath.value)
                    }
                }
                else -> {
                    // Nothing usable means no permission request and no showUploads event.
                    container.toast.show("没有可以上传的内容")
                    return@launch
                }
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) requestNotificationsIfNeeded()
            // Never suspends: one event can wait in the buffer for a busy collector, and further
            // events are dropped while it is full.
            showUploads.tryEmit(Unit)
        }
    }

    // 分享内容入队后按需申请通知权限
    private fun requestNotificationsIfNeeded() {
        val perm = Manifest.permission.POST_NOTIFICATIONS
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && checkSelfPermission(perm) != PackageManager.PERMISSION_GRANTED) {
            // Only asked on Android 13 and later, while the permission is not yet granted.
            requestPermissions(arrayOf(perm), 0)
        }
    }
}
