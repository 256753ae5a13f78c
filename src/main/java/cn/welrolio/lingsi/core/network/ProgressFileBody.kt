/*
 * Streams a local file as an OkHttp request body in fixed-size chunks, reporting upload progress
 * through a callback as bytes reach the sink.
 */
package cn.welrolio.lingsi.core.network

import java.io.File
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody
import okio.Buffer
import okio.BufferedSink
import okio.source

/**
 * 按文件分片流式写出正文并上报进度的 RequestBody。
 *
 * 按本地文件长度报总长、按 [SEGMENT] 字节一片写出，每变化一个百分点回调一次，进度**上限停**在 0.99。
 */
internal class ProgressFileBody(
    private val file: File,
    private val mimeType: String,
    private val onProgress: (Float) -> Unit,
) : RequestBody() {

    override fun contentType() = mimeType.toMediaTypeOrNull()
    override fun contentLength() = file.length()

    override fun writeTo(sink: BufferedSink) {
        // The floor of 1 avoids division by zero; an empty file reads nothing, so onProgress is
        // never called.
        val totalBytes = contentLength().coerceAtLeast(1L)
        var bytesWritten = 0L
        var lastReportedPct = -1
        file.source().use { src ->
            val buf = Buffer()
            while (true) {
                val read = src.read(buf, SEGMENT)
                if (read == -1L) break
                sink.write(buf, read)
                bytesWritten += read
                // Whole percents gate the callbacks: a 200,000-byte file read in full segments
                // reports at 32%, 65%, 98% and 100%, the last sent as 0.99.
                val pct = (bytesWritten * 100 / totalBytes).toInt()
                if (pct != lastReportedPct) {
                    lastReportedPct = pct
                    // 上限停 0.99
                    onProgress((bytesWritten.toFloat() / totalBytes).coerceAtMost(0.99f))
                }
            }
        }
    }

    private companion object { const val SEGMENT = 65536L }
}
