/*
 * Wraps the backend's image-tool, video-to-GIF, image-category and AI endpoints as extension
 * functions on ApiClient and UploadService. Batch compress and convert go through eventStream,
 * which turns an OkHttp server-sent-event connection into a Flow that ends when the server closes
 * or fails. The GIF and similar-image calls build multipart forms, send them with
 * UploadService.post, and then check the status envelope themselves. The other calls use
 * ApiClient.data or status and cast the payload to the expected JSON shape. The GIF, AI generate
 * and AI edit jobs return a taskId, which is then read back with the matching task or status
 * function.
 */
package cn.welrolio.lingsi.core.network

import cn.welrolio.lingsi.core.json.*
import cn.welrolio.lingsi.core.model.*
import java.io.File
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.buffer
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.serialization.json.*
import okhttp3.MultipartBody
import okhttp3.Response
import okhttp3.sse.EventSource
import okhttp3.sse.EventSourceListener
import okhttp3.sse.EventSources

/**
 * 鉴权 SSE 流：
 * - [headers] 可传额外请求头。
 * - 取消协程 = 取消 EventSource。
 * - EventSource.onFailure 拿到非 2xx Response → 解出 ApiException；否则用原异常或「连接中断」关闭流。
 */
fun ApiClient.eventStream(
    endpoint: Endpoint,
    headers: Map<String, String> = emptyMap(),
): Flow<SseEvent> = callbackFlow {
    // A derived client carries the five-minute read timeout, so long gaps between events do not
    // break this stream, and the shared http client keeps its own settings.
    val streamHttp = http.newBuilder().readTimeout(5, TimeUnit.MINUTES).build()
    // Caller headers are applied after Accept, and header() replaces an existing value, so a
    // caller-supplied Accept overrides text/event-stream.
    val request = request(endpoint).newBuilder()
        .header("Accept", "text/event-stream")
        .apply { headers.forEach { (k, v) -> header(k, v) } }
        .build()
    val source = EventSources.createFactory(streamHttp).newEventSource(
        request,
        object : EventSourceListener() {
            override fun onEvent(eventSource: EventSource, id: String?, type: String?, data: String) {
                // An event without a type becomes "message", the SSE default. trySend never
                // suspends the OkHttp callback thread; the buffer is unlimited, so an event is
                // dropped only once the flow is closed.
                trySend(SseEvent(type ?: "message", data))
            }

            override fun onClosed(eventSource: EventSource) {
                // A normal close from the server completes the flow without an error.
                channel.close()
            }

            override fun onFailure(eventSource: EventSource, t: Throwable?, response: Response?) {
                // A server error is decoded only when an HTTP response exists. If reading the body
                // fails, an empty string is used instead, so the status code still reaches
                // ApiException.from along with the "请求失败" fallback.
                val decoded = response?.let {
                    val body = runCatching { it.body?.string().orEmpty() }.getOrDefault("")
                    ApiException.from(ServerStatus.from(parseJson(body)), it.code, "请求失败")
                }
                // The stream closes with the first error available: the decoded server error, then
                // the transport throwable, then a generic "连接中断". For example, a 401 with a JSON
                // body yields the decoded exception, and a socket reset with no response yields
                // the IOException itself.
                channel.close(decoded ?: t ?: ApiException.Server("连接中断"))
            }
        },
    )
    // awaitClose keeps the producer alive until the channel closes. When the collector cancels, or
    // after onClosed or onFailure, source.cancel() stops the HTTP stream.
    awaitClose { source.cancel() }
}.buffer(Channel.UNLIMITED)

// ---------- 批量图片处理 ----------

private fun List<String>.asJsonArrayParam(): String =
    LenientJson.encodeToString(
        JsonArray.serializer(),
        buildJsonArray { this@asJsonArrayParam.forEach { add(JsonPrimitive(it)) } },
    )

/** /img/compress/batch → SSE；webp 时才带 outputFormat。 */
fun ApiClient.compressBatch(
    urls: List<String>,
    quality: Int,
    webp: Boolean,
): Flow<SseEvent> = eventStream(
    Endpoint(
        "/img/compress/batch",
        query = buildList {
            // All URLs travel as one query value holding a JSON array string, e.g.
            // ["a.png","b.png"], not as repeated parameters.
            add("imageUrls" to urls.asJsonArrayParam())
            add("quality" to quality.toString())
            add("uid" to uid)
            // outputFormat is sent only for webp. Otherwise it is left out entirely, not sent
            // empty.
            if (webp) add("outputFormat" to "webp")
        },
    ),
)

/** /img/convert/batch → SSE。 */
fun ApiClient.convertBatch(urls: List<String>, format: String): Flow<SseEvent> = eventStream(
    Endpoint(
        "/img/convert/batch",
        query = listOf(
            "imageUrls" to urls.asJsonArrayParam(),
            "targetFormat" to format,
            "uid" to uid,
        ),
    ),
)

// ---------- 视频转 GIF ----------

/** multipart 段：视频 + 起始/时长/帧率/宽 → taskId。 */
suspend fun UploadService.submitVideoToGif(
    file: File,
    fileName: String,
    uid: String,
    startSeconds: Double,
    duration: Int,
    fps: Int,
    width: Int,
    onProgress: (Float) -> Unit,
): String {
    // startSeconds is formatted with Locale.US to one decimal, so 12.34 becomes "12.3" with a dot
    // even on locales that use a comma.
    val body = MultipartBody.Builder()
        .setType(MultipartBody.FORM)
        .addFormDataPart("uid", uid)
        .addFormDataPart("startSeconds", String.format(Locale.US, "%.1f", startSeconds))
        .addFormDataPart("durationSeconds", duration.toString())
        .addFormDataPart("fps", fps.toString())
        .addFormDataPart("width", width.toString())
        .addFormDataPart("file", fileName, ProgressFileBody(file, UploadService.mimeType(fileName), onProgress))
        .build()
    // Each submission gets a fresh trace id. "转换失败" is the fallback message that post receives.
    val text = post("/img/video-to-gif/tasks", body, UploadService.newTraceId(), "转换失败")
    // A response that is not a JSON object is rejected as InvalidResponse, before any status
    // check.
    val root = parseJson(text) as? JsonObject ?: throw ApiException.InvalidResponse()
    // Only an explicit failed status throws here. A missing status envelope falls through to the
    // taskId check below.
    if (ServerStatus.from(root)?.failed == true) {
        throw ApiException.Server(root.str("message") ?: "转换失败")
    }
    // A missing or empty taskId is also a failure. It uses the server message if one is present,
    // otherwise "转换失败".
    return root.obj("data")?.str("taskId")?.takeIf { it.isNotEmpty() }
        ?: throw ApiException.Server(root.str("message") ?: "转换失败")
}

/** 相似图片搜索：文件/URL → POST /img/search multipart → 响应 data 列表。 */
suspend fun UploadService.searchSimilar(
    file: File?,
    imageUrl: String?,
    maxResults: Int,
    maxDistance: Int,
): List<SimilarImage> {
    val body = MultipartBody.Builder()
        .setType(MultipartBody.FORM)
        .addFormDataPart("maxResults", maxResults.toString())
        .addFormDataPart("maxDistance", maxDistance.toString())
        .apply {
            // The file takes precedence over imageUrl. If both are null, neither part is added and
            // the form carries only the two limits.
            when {
                file != null -> addFormDataPart(
                    "file",
                    file.name,
                    ProgressFileBody(file, UploadService.mimeType(file.name)) {},
                )
                imageUrl != null -> addFormDataPart("imageUrl", imageUrl)
            }
        }
        .build()
    val text = post("/img/search", body, UploadService.newTraceId(), "搜索失败")
    val root = parseJson(text) as? JsonObject ?: throw ApiException.InvalidResponse()
    val status = ServerStatus.from(root)
    // This check is stricter than the GIF submission: anything but an explicit success, including
    // a missing status, throws.
    if (status?.succeeded != true) {
        throw ApiException.Server(root.str("message") ?: "搜索失败")
    }
    // Each entry is parsed separately. A non-object or malformed entry is skipped through
    // runCatching, and a missing data array gives an empty list.
    return root.arr("data")
        ?.mapNotNull { runCatching { SimilarImage.fromJson(it.jsonObject) }.getOrNull() }
        ?: emptyList()
}

/** GET /img/video-to-gif/tasks/{id}。 */
suspend fun ApiClient.videoToGifTask(id: String): VideoGifTask =
    VideoGifTask.fromJson(
        data(Endpoint("/img/video-to-gif/tasks/$id"), errorMessage = "转换失败") as? JsonObject
            ?: throw ApiException.InvalidResponse(),
    )

// ---------- 图片分类 ----------

/** GET /img/image-categories/options → [ImageCategoryOption]。 */
suspend fun ApiClient.imageCategoryOptions(): List<ImageCategoryOption> =
    (data(Endpoint("/img/image-categories/options")) as? JsonArray)
        ?.mapNotNull { (it as? JsonObject)?.let { obj -> ImageCategoryOption.fromJson(obj) } }
        ?: emptyList()

/** GET /img/image-categories?page&pageSize(40)&tagCodes → [total,data]。 */
suspend fun ApiClient.imageCategories(
    page: Int,
    tagCodes: List<String>,
    pageSize: Int = 40,
): PageData<ImageCategoryItem> {
    val endpoint = Endpoint(
        "/img/image-categories",
        query = buildList {
            add("page" to page.toString())
            add("pageSize" to pageSize.toString())
            // Tags are sent as repeated parameters, so ["a","b"] becomes tagCodes=a and
            // tagCodes=b. An empty list sends no tag filter.
            tagCodes.forEach { add("tagCodes" to it) }
        },
    )
    val root = data(endpoint, errorMessage = "加载图片分类失败") as? JsonObject
        ?: throw ApiException.InvalidResponse()
    val items = root.arr("data")
        ?.mapNotNull { runCatching { ImageCategoryItem.fromJson(it.jsonObject) }.getOrNull() }
        ?: emptyList()
    // total is read as a string and converted to an int. If it is missing or does not parse, the
    // size of this page is used instead, e.g. 40 for a full page.
    return PageData(total = root.str("total")?.toIntOrNull() ?: items.size, items = items)
}

// ---------- AI 生成 ----------

/** GET /ai/capability → 文生图可用性与模型/尺寸/质量选项。 */
suspend fun ApiClient.aiCapability(): AiCapability =
    AiCapability.fromJson(data(Endpoint("/ai/capability")) as? JsonObject ?: throw ApiException.InvalidResponse())

/** GET /ai/conversations。 */
suspend fun ApiClient.aiConversations(): List<AiConversation> =
    (data(Endpoint("/ai/conversations"), errorMessage = "获取对话列表失败") as? JsonArray)
        ?.mapNotNull { (it as? JsonObject)?.let { obj -> AiConversation.fromJson(obj) } }
        ?: emptyList()

/** POST /ai/conversations {title} → 创建对话。 */
suspend fun ApiClient.createAiConversation(title: String = "新对话"): AiConversation =
    (
        data(
            Endpoint(
                "/ai/conversations",
                method = "POST",
                body = Endpoint.Body.Json(buildJsonObject { put("title", title) }),
            ),
            errorMessage = "创建对话失败",
        ) as? JsonObject
    )?.let { AiConversation.fromJson(it) }
        ?: throw ApiException.InvalidResponse()

/** PUT /ai/conversations/{id} {title} → 重命名。 */
suspend fun ApiClient.renameAiConversation(id: String, title: String) {
    // status is used because no payload is needed. The call throws on a failed status, and
    // otherwise nothing is returned.
    status(
        Endpoint(
            "/ai/conversations/$id",
            method = "PUT",
            body = Endpoint.Body.Json(buildJsonObject { put("title", title) }),
        ),
        errorMessage = "重命名失败",
    )
}

/** DELETE /ai/conversations/{id}。 */
suspend fun ApiClient.deleteAiConversation(id: String) {
    // Deletion likewise relies only on status throwing, with "删除对话失败" as its fallback message.
    status(Endpoint("/ai/conversations/$id", method = "DELETE"), errorMessage = "删除对话失败")
}

/** GET /ai/conversations/{id}/messages。 */
suspend fun ApiClient.aiMessages(conversationId: String): List<AiMessage> =
    (data(Endpoint("/ai/conversations/$conversationId/messages"), errorMessage = "获取消息失败") as? JsonArray)
        ?.mapNotNull { (it as? JsonObject)?.let { obj -> AiMessage.fromJson(obj) } }
        ?: emptyList()

/** GET /ai/templates；失败降级空。 */
suspend fun ApiClient.aiTemplates(): List<AiTemplate> = runCatching {
    (data(Endpoint("/ai/templates")) as? JsonArray)
        ?.mapNotNull { (it as? JsonObject)?.let { obj -> AiTemplate.fromJson(obj) } }
}.getOrNull() ?: emptyList()

/** POST /ai/generate → taskId。inputImageRecordIds 非空才带。 */
suspend fun ApiClient.aiGenerate(
    conversationId: String,
    prompt: String,
    inputRecordIds: List<Int>,
    model: String,
    count: Int,
    size: String,
    quality: String,
): String {
    val body = buildJsonObject {
        put("conversationId", conversationId)
        put("prompt", prompt)
        // inputImageRecordIds is omitted when empty rather than sent as [], which keeps text-only
        // generation requests free of the field.
        if (inputRecordIds.isNotEmpty()) {
            put("inputImageRecordIds", buildJsonArray { inputRecordIds.forEach { add(JsonPrimitive(it)) } })
        }
        // Model, count, size and quality go inside a nested params object, not at the top level of
        // the body.
        put(
            "params",
            buildJsonObject {
                put("model", model)
                put("count", count)
                put("size", size)
                put("quality", quality)
            },
        )
    }
    // A payload that is not an object, or that has no taskId, becomes InvalidResponse.
    return (
        data(
            Endpoint(
                "/ai/generate",
                method = "POST",
                body = Endpoint.Body.Json(body),
            ),
            errorMessage = "生成请求失败",
        ) as? JsonObject
    )?.str("taskId") ?: throw ApiException.InvalidResponse()
}

/** GET /ai/generate/{taskId}/status → (lower status, errorMessage)。 */
suspend fun ApiClient.aiTaskStatus(taskId: String): Pair<String, String?> {
    val root = data(Endpoint("/ai/generate/$taskId/status"), errorMessage = "查询状态失败") as? JsonObject
        ?: throw ApiException.InvalidResponse()
    // The status is lowercased, so "SUCCESS" becomes "success", and a missing status is reported
    // as "pending". errorMessage stays null when it is absent.
    return (root.str("status")?.lowercase() ?: "pending") to root.str("errorMessage")
}

// ---------- AI 编辑 ----------

/** GET /api/image-processing/ai-edit/capability。 */
suspend fun ApiClient.aiEditCapability(): AiEditCapability =
    AiEditCapability.fromJson(
        data(Endpoint("/api/image-processing/ai-edit/capability")) as? JsonObject
            ?: throw ApiException.InvalidResponse(),
    )

/** POST /api/image-processing/ai-edit/tasks {uploadRecordId,prompt,transparentBackground} → taskId。 */
suspend fun ApiClient.submitAiEdit(
    uploadId: Int,
    prompt: String,
    transparentBackground: Boolean,
): String {
    val body = buildJsonObject {
        // uploadRecordId is sent as a JSON number and transparentBackground as a JSON boolean.
        put("uploadRecordId", uploadId)
        put("prompt", prompt)
        put("transparentBackground", transparentBackground)
    }
    return (
        data(
            Endpoint(
                "/api/image-processing/ai-edit/tasks",
                method = "POST",
                body = Endpoint.Body.Json(body),
            ),
            errorMessage = "提交失败",
        ) as? JsonObject
    )?.str("taskId") ?: throw ApiException.InvalidResponse()
}

/** GET /api/image-processing/ai-edit/tasks/{id} → (lower status, UploadRecord?, errorCode?)。 */
suspend fun ApiClient.aiEditTask(taskId: String): Triple<String, UploadRecord?, String?> {
    val root = data(Endpoint("/api/image-processing/ai-edit/tasks/$taskId"), errorMessage = "查询状态失败") as? JsonObject
        ?: throw ApiException.InvalidResponse()
    // The status is normalized the same way as aiTaskStatus. The result record is parsed only when
    // a result object is present, and errorCode is passed through as a raw string.
    return Triple(
        first = root.str("status")?.lowercase() ?: "pending",
        second = root.obj("result")?.let { UploadRecord.fromJson(it) },
        third = root.str("errorCode"),
    )
}
