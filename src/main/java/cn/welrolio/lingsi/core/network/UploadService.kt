/*
 * Sends uploads and re-uploads as multipart form posts over a derived HTTP client with longer
 * timeouts. upload and reupload each build a form and send it through post. Each then parses the
 * reply as a JSON object and checks its server status before reading a result. upload decodes a
 * full record, while reupload returns only data.url.
 */
package cn.welrolio.lingsi.core.network

import cn.welrolio.lingsi.core.json.obj
import cn.welrolio.lingsi.core.json.parseJson
import cn.welrolio.lingsi.core.json.str
import cn.welrolio.lingsi.core.model.DirectoryName
import cn.welrolio.lingsi.core.model.UploadRecord
import java.io.File
import java.net.URLConnection
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.JsonObject
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody

/**
 * 文件上传。
 *
 * 身份走 Cookie，表单附 `uid`；[DirectoryName.isAll] 为真时不传 `dir`。
 *
 * 上传用独立的 [client]：写超时 10 分钟、读 2 分钟。
 */
class UploadService(private val api: ApiClient) {

    /** 拉取远程链接的抓取模式（`fetchMode`）。 */
    enum class FetchMode(val raw: String, val label: String) {
        FAST("fast", "快速抓取"),
        AI("ai", "AI 抓取"),
    }

    /** 上传源：本地文件（流式 multipart）或远程链接（服务端抓取）。 */
    sealed interface Source {
        data class FileSource(val file: File) : Source
        data class Remote(val url: String, val fetchMode: FetchMode) : Source
    }

    /**
     * Built from api.http with newBuilder, so it keeps that client's setup but allows 10 minutes
     * for writes and 2 minutes for reads. Only post uses it.
     */
    private val client = api.http.newBuilder()
        .writeTimeout(10, TimeUnit.MINUTES)
        .readTimeout(2, TimeUnit.MINUTES)
        .build()

    /**
     * 上传文件，返回一条入库记录。
     *
     * @param directory 目标目录；[DirectoryName.isAll] 为真时不传。
     * @param randomPath 随机子路径命名。
     */
    suspend fun upload(
        source: Source,
        fileName: String,
        directory: String,
        randomPath: Boolean,
        traceId: String,
        onProgress: (Float) -> Unit,
    ): UploadRecord {
        val body = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("fileName", fileName)
            .addFormDataPart("uid", api.uid)
            .addFormDataPart("randomPath", randomPath.toString())
        // The dir field is added only when DirectoryName.isAll returns false for the name.
        // Otherwise the field is left out.
        if (!DirectoryName.isAll(directory)) body.addFormDataPart("dir", directory)
        // A local file is streamed through a progress-reporting body. A remote source sends only
        // the URL and the fetch mode, so its onProgress fires once, with 1f, after the reply
        // arrives.
        when (source) {
            is Source.FileSource -> body.addFormDataPart("file", fileName, ProgressFileBody(source.file, mimeType(fileName), onProgress))
            is Source.Remote -> body.addFormDataPart("fromUrl", source.url).addFormDataPart("fetchMode", source.fetchMode.raw)
        }
        val raw = post("/img/upload", body.build(), traceId, "上传失败")
        val json = parseJson(raw) as? JsonObject ?: throw ApiException.InvalidResponse()
        // A reply with no recognisable status is accepted as it is. Only a failed status throws,
        // with 200 passed as the HTTP code.
        ServerStatus.from(json)?.let { if (it.failed) throw api.fail(ApiException.from(it, 200, "上传失败")) }
        // Progress reaches 1f here only after the status check, so a rejected upload never reports
        // completion from this line.
        onProgress(1f)
        return decodeRecord(json)
    }

    /** 覆盖上传，返回 `data.url`。 */
    suspend fun reupload(id: Int, file: File, fileName: String, onProgress: (Float) -> Unit): String? {
        val body = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("id", id.toString())
            .addFormDataPart("file", fileName, ProgressFileBody(file, mimeType(fileName), onProgress))
            .build()
        // Unlike upload, this generates its own trace id instead of taking one from the caller.
        val raw = post("/img/reupload", body, newTraceId(), "覆盖上传失败")
        val json = parseJson(raw) as? JsonObject ?: throw ApiException.InvalidResponse()
        api.check(ServerStatus.from(json), "覆盖上传失败")
        // Returns null when data or its url field is absent, even though the status check passed.
        return json.obj("data")?.str("url")
    }

    /** 单次 POST，返回原始 body；状态码 `554` 也视为成功。 */
    suspend fun post(path: String, body: RequestBody, traceId: String, fallback: String): String {
        val request = Request.Builder().url(api.url(path)).post(body)
            .header("Accept", "application/json")
            .header("Cookie", api.cookieHeader())
            .header("X-Trace-Id", traceId)
            .build()
        // Passes 554 as an extra accepted status, so that reply's body is returned like a 200's.
        return api.execute(request, fallback, setOf(ALTERNATE_SUCCESS_STATUS), client).body
    }

    companion object {
        const val ALTERNATE_SUCCESS_STATUS = 554

        /**
         * Produces 32 hex characters, because the hyphens are removed from the random UUID.
         */
        fun newTraceId(): String = UUID.randomUUID().toString().replace("-", "")

        /**
         * The JDK's name-based guess wins. The extension table is used only when that guess is
         * null, and it is matched in lower case: an unguessed CLIP.MOV gives video/quicktime, and
         * a name with no dot gives application/octet-stream.
         */
        fun mimeType(fileName: String): String =
            URLConnection.guessContentTypeFromName(fileName)
                ?: when (fileName.substringAfterLast('.', "").lowercase()) {
                    "mp4" -> "video/mp4"; "mov" -> "video/quicktime"; "m4a" -> "audio/mp4"
                    "heic" -> "image/heic"; "webp" -> "image/webp"; "md" -> "text/markdown"
                    else -> "application/octet-stream"
                }

        /** 入库记录：先按整体解析，失败再取 `data` 嵌套。 */
        fun decodeRecord(json: JsonObject): UploadRecord =
            (UploadRecord.fromJson(json) ?: json.obj("data")?.let(UploadRecord::fromJson)) ?: throw ApiException.InvalidResponse()
    }
}
