/*
 * Wraps the customer-service endpoints on ApiClient: loading the config, opening a chat event
 * stream and submitting a rating. Chat and rating both pass the conversation id in the
 * makers-conversation-id header, not in the JSON body. The chat body comes from
 * supportChatEndpoint, and the stream is buffered without limit.
 */
package cn.welrolio.lingsi.core.network

import cn.welrolio.lingsi.core.AppConfig
import cn.welrolio.lingsi.core.json.parseJson
import cn.welrolio.lingsi.core.model.SseEvent
import cn.welrolio.lingsi.core.model.SupportConfig
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.buffer
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** 加载客服配置：`/api/customer-service/config`。 */
suspend fun ApiClient.supportConfig(): SupportConfig = obj(Endpoint("/api/customer-service/config"), "客服配置加载失败").let(SupportConfig::from)

/** 组装客服对话请求。 */
fun supportChatEndpoint(message: String, context: JsonObject): Endpoint = Endpoint(
    path = "/api/customer-service/chat",
    method = "POST",
    body = Endpoint.Body.Json(buildJsonObject {
        put("message", message)
        // The locale comes from AppConfig.LANGUAGE rather than from the caller, so every chat
        // request carries the app's configured language.
        put("locale", AppConfig.LANGUAGE)
        put("context", context)
    }),
)

/** 客服 SSE 流，按会话 id 带上 `makers-conversation-id` 头。 */
fun ApiClient.supportChat(conversationId: String, message: String, context: JsonObject): Flow<SseEvent> = eventStream(
    supportChatEndpoint(message, context),
    mapOf("makers-conversation-id" to conversationId),
).buffer(Channel.UNLIMITED)

/** `POST /api/customer-service/rating` 提交评分（`rating` ∈ 1 / -1）。 */
suspend fun ApiClient.rateSupport(conversationId: String, messageId: String, rating: Int) {
    // Any other value, such as 0 or 2, throws IllegalArgumentException before a request is built.
    require(rating == 1 || rating == -1)
    // The conversation header is added by rebuilding the request that request() returns. The reply
    // body is then parsed as JSON and read as a server status.
    val status = ServerStatus.from(
        parseJson(
            execute(
                request(
                    Endpoint(
                        "/api/customer-service/rating",
                        method = "POST",
                        body = Endpoint.Body.Json(buildJsonObject {
                            put("messageId", messageId)
                            put("rating", rating)
                        }),
                    ),
                ).newBuilder().header("makers-conversation-id", conversationId).build(),
                "评价提交失败",
            ).body,
        ),
    )
    // A missing status also counts as failure. The server's text is used when present, with the
    // fixed retry prompt as the fallback.
    if (status == null || !status.succeeded) throw ApiException.Server(status?.text ?: "评价提交失败，请重试")
}
