package cn.welrolio.lingsi.core.ui

import android.app.Application
import android.content.ClipData
import android.content.ClipboardManager
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.receiveAsFlow

/**
 * 全局提示：任何层都可以发出一条短消息，应用根把它们依次显示为 Snackbar。
 *
 * 消息先进缓冲区，界面暂时没在收集（或正在显示上一条）时也不会丢。
 */
class ToastCenter(private val app: Application) {
    private val channel = Channel<String>(Channel.BUFFERED)

    val messages: Flow<String> = channel.receiveAsFlow()

    fun show(message: String) {
        channel.trySend(message)
    }

    /** 把 [text] 放进剪贴板，并提示 [message]。 */
    fun copy(text: String, message: String) {
        val clipboard = app.getSystemService(ClipboardManager::class.java)
        clipboard?.setPrimaryClip(ClipData.newPlainText(message, text))
        show(message)
    }
}
