// Stand-in for the customer-support service (a plain stand-in, no AI): the support chat answers
// from a few support topics kept below, matched against the question's words, with cards built
// from the context the app sends. Also the feedback box: kept in memory and printed on this console.
package cn.welrolio.lingsi.stub

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** One support topic: the words that pick it, the answer, and which cards go with it. */
private class Topic(val keywords: List<String>, val title: String, val answer: String, val cards: (JsonObject) -> List<Pair<String, JsonObject>>)

private fun strings(vararg items: String) = buildJsonArray { items.forEach { add(JsonPrimitive(it)) } }

class SupportRoutes(private val state: State) {
    private val base get() = state.settings.publicBase
    /** messageId → conversation id, for rating; ratings by messageId. */
    private val replies = ConcurrentHashMap<String, String>()
    private val ratings = ConcurrentHashMap<String, Int>()
    val feedback = CopyOnWriteArrayList<JsonObject>()

    private val topics = listOf(
        Topic(listOf("上传", "失败", "卡住", "upload"), "上传失败怎么办？",
            "上传失败多半是网络中断、文件超过大小限制或当日上传次数用完。请先检查网络后在上传队列点「重试」；" +
                "仍失败时把 Trace ID 发给我们，可以精确定位那一次请求。") { ctx ->
            listOf("upload_issue" to buildJsonObject {
                (ctx["lastUploadError"] as? JsonObject)?.let { put("issue", it) }
                put("steps", strings("检查网络连接后重试", "确认文件未超过单文件大小限制", "在「我的 → 用量」查看今日上传次数", "仍失败请复制 Trace ID 提交反馈"))
            })
        },
        Topic(listOf("trace"), "Trace ID 有什么用？",
            "Trace ID 是每次上传请求的唯一编号，失败的上传会在队列里显示它。把它提供给客服，我们就能查到那一次请求的服务端日志。") { _ -> emptyList() },
        Topic(listOf("vip", "会员", "权益", "容量", "用量"), "VIP 有哪些权益？",
            "开通会员后可获得更高的每日上传次数、更大的单文件限制、永久保存与 API Token 等权益。下面是你当前的账号与用量。") { ctx ->
            listOf("usage_summary" to buildJsonObject {
                (ctx["user"] as? JsonObject)?.let { put("user", it) }
                (ctx["storage"] as? JsonObject)?.let { put("storage", it) }
            })
        },
        Topic(listOf("api", "token"), "API Token 怎么用？",
            "API Token 用于在脚本或其他程序里调用上传接口，请放在请求头中，不要泄露给他人。") { _ ->
            listOf("guide" to buildJsonObject {
                put("title", "使用 API Token")
                put("items", strings("1. 在「我的 → API Token」生成令牌", "2. 请求头携带 Authorization: Bearer <令牌>", "3. 令牌泄露后请立即重新生成"))
            })
        },
        Topic(listOf("分享", "打不开", "链接", "加密"), "分享链接打不开？",
            "分享打不开时，请确认链接未过期、未被撤销；加密链接需要输入正确的访问密码。") { _ ->
            listOf("support_sources" to buildJsonObject {
                put("sources", buildJsonArray {
                    add(buildJsonObject { put("title", "分享与加密链接说明"); put("url", "$base/docs/share") })
                })
            })
        },
    )

    /** GET /api/customer-service/config */
    fun config(call: Call): Reply = Reply.json(buildJsonObject {
        put("enabled", true)
        put("quickQuestions", buildJsonArray {
            topics.forEach { t -> add(buildJsonObject { put("title", t.title) }) }
        })
    })

    /** POST /api/customer-service/chat → SSE: steps, message id, the answer in growing pieces, cards, suggestions, [DONE]. */
    fun chat(call: Call): Reply {
        val body = call.json ?: throw badRequest("请求体不是有效的 JSON 对象")
        val message = body.string("message")?.trim().orEmpty()
        if (message.isEmpty() || message.length > 1000) throw badRequest("问题不能为空，且不超过 1000 字")
        val conversation = call.header("makers-conversation-id") ?: throw badRequest("缺少会话 id")
        val context = body["context"] as? JsonObject ?: JsonObject(emptyMap())
        val lower = message.lowercase()
        val matched = topics.filter { t -> t.keywords.any { lower.contains(it) } }
        val messageId = "msg-${state.randomToken(12)}"
        replies[messageId] = conversation

        val answer = if (matched.isEmpty()) {
            "暂时没有找到与「$message」相关的说明。你可以提交意见反馈，或把下方摘要发给人工客服。"
        } else matched.joinToString("\n\n") { it.answer }
        val cards = matched.flatMap { it.cards(context) }.ifEmpty {
            val summary = "问题：$message\n设备：${context.string("uid") ?: "-"}\n页面：${context.string("path") ?: "-"}"
            listOf(
                "feedback_prompt" to buildJsonObject { put("summary", summary) },
                "support_ticket" to buildJsonObject { put("summary", summary) },
            )
        }
        val events = buildList {
            add(buildJsonObject { put("type", "workflow_step"); put("label", "正在理解你的问题...") })
            add(buildJsonObject { put("type", "message_meta"); put("messageId", messageId) })
            add(buildJsonObject { put("type", "workflow_step"); put("label", "正在查找帮助文档...") })
            // ai_response carries the whole text so far.
            var end = 0
            while (end < answer.length) {
                end = minOf(answer.length, end + 24)
                add(buildJsonObject { put("type", "ai_response"); put("content", answer.take(end)) })
            }
            cards.forEach { (type, data) -> add(buildJsonObject { put("type", "card"); put("cardType", type); put("data", data) }) }
            add(buildJsonObject {
                put("type", "suggest_actions")
                put("actions", buildJsonArray {
                    topics.filter { it !in matched }.take(3).forEach { t -> add(buildJsonObject { put("title", t.title) }) }
                })
            })
        }
        println("[stub] support chat ($conversation): \"$message\" → ${matched.map { it.title }.ifEmpty { listOf("(no topic)") }}")
        val text = events.joinToString("") { "data: $it\n\n" } + "data: [DONE]\n\n"
        return Reply(200, text.toByteArray(), "text/event-stream; charset=utf-8")
    }

    /** POST /api/customer-service/rating {messageId, rating: 1|-1}; one rating per reply of this conversation. */
    fun rate(call: Call): Reply {
        val messageId = call.param("messageId").orEmpty()
        val rating = call.param("rating")?.toIntOrNull()
        if (rating != 1 && rating != -1) throw badRequest("评价只能是 1 或 -1")
        if (replies[messageId] == null || replies[messageId] != call.header("makers-conversation-id")) throw badRequest("找不到这条回答")
        if (ratings.putIfAbsent(messageId, rating) != null) throw badRequest("这条回答已经评价过了")
        println("[stub] support rating $messageId: $rating")
        return ok(message = "感谢评价")
    }

    /** POST /api/img-cloud/feedback {feedbackType, content, uid, contact?, diagnostics}; kept in memory and printed. */
    fun submitFeedback(call: Call): Reply {
        val body = call.json ?: throw badRequest("请求体不是有效的 JSON 对象")
        val content = body.string("content")?.trim().orEmpty()
        if (content.isEmpty()) throw badRequest("请填写反馈内容")
        if (content.length > 2000) throw badRequest("反馈内容不能超过 2000 字")
        feedback += body
        println("[stub] ==== feedback #${feedback.size} (${body.string("feedbackType")}) from ${call.user?.email ?: "guest " + body.string("uid")} ====")
        println("[stub] content: $content")
        body.string("contact")?.let { println("[stub] contact: $it") }
        println("[stub] diagnostics: ${body["diagnostics"]}")
        return ok(message = "感谢反馈")
    }
}
