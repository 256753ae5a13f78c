/*
 * Clipboard content is either plain text or a list of Uris.
 */
package cn.welrolio.lingsi.feature.upload

import android.net.Uri

/** 剪贴板内容：一组 Uri 或一段文本。 */
internal sealed interface ClipContent {
    data class Text(val text: String) : ClipContent
    data class Uris(val uris: List<Uri>) : ClipContent
}
