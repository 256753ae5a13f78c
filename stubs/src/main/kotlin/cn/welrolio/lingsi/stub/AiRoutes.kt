// Stand-in for the AI image-generation service (a plain stand-in, no AI): conversations and their
// messages in memory; a "generated image" is a PNG this stub draws itself with the JDK (a solid
// shape on a colour picked from the prompt, with the prompt's words), stored as a new upload record.
// The daily generation limit is kept per account (-Dstub.aiDailyLimit, default 5).
package cn.welrolio.lingsi.stub

import java.awt.Color
import java.awt.Font
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.time.LocalDate
import java.time.ZoneId
import javax.imageio.ImageIO
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

private const val RENDER_MS = 1500L
private val SIZES = listOf("1024x1024", "1536x1024", "1024x1536")

class AiConv(val id: String, val owner: String, var title: String, val createdAt: Long, var updatedAt: Long)

class AiMsg(val id: String, val user: Boolean, val content: String, val images: List<String>, val task: AiTask? = null)

class AiTask(
    val id: String, val owner: String, val prompt: String, val size: String, val count: Int, val createdAt: Long,
    var urls: List<String>? = null,
)

class AiRoutes(private val state: State) {
    private val dailyLimit = System.getProperty("stub.aiDailyLimit")?.toIntOrNull() ?: 5
    private val conversations = LinkedHashMap<String, AiConv>()
    private val messages = HashMap<String, MutableList<AiMsg>>()
    private val tasks = HashMap<String, AiTask>()
    /** "owner|yyyy-MM-dd" → images generated that day. */
    private val used = HashMap<String, Int>()

    private fun owner(call: Call) = "acct:${call.requireUser().email}"
    private fun today() = LocalDate.now(ZoneId.of("Asia/Shanghai")).toString()
    private fun remaining(owner: String) = maxOf(0, dailyLimit - (used["$owner|${today()}"] ?: 0))

    private fun conv(call: Call, id: String): AiConv =
        conversations[id]?.takeIf { it.owner == owner(call) } ?: throw StubError(404, "ai.conversation.notFound", "对话不存在")

    /** GET /ai/capability */
    @Synchronized fun capability(call: Call): Reply = ok(buildJsonObject {
        put("enabled", true)
        put("eligible", true)
        put("model", "gpt-image-2")
        put("dailyLimit", dailyLimit)
        put("remaining", remaining(owner(call)))
        put("maxInputImages", 4)
        put("maxOutputsPerTask", 4)
        put("sizes", buildJsonArray { SIZES.forEach { add(JsonPrimitive(it)) } })
        put("qualities", buildJsonArray { listOf("low", "medium", "high").forEach { add(JsonPrimitive(it)) } })
    })

    private fun convJson(c: AiConv) = buildJsonObject {
        put("id", c.id); put("title", c.title); put("createdAt", c.createdAt); put("updatedAt", c.updatedAt)
    }

    /** GET /ai/conversations — newest first. */
    @Synchronized fun list(call: Call): Reply {
        val mine = conversations.values.filter { it.owner == owner(call) }.sortedByDescending { it.updatedAt }
        return ok(JsonArray(mine.map(::convJson)))
    }

    /** POST /ai/conversations {title} */
    @Synchronized fun create(call: Call): Reply {
        val now = System.currentTimeMillis()
        val c = AiConv("c${state.newId()}", owner(call), call.param("title")?.trim()?.ifEmpty { null } ?: "新对话", now, now)
        conversations[c.id] = c
        return ok(convJson(c))
    }

    /** PUT /ai/conversations/{id} {title}; DELETE /ai/conversations/{id}; GET /ai/conversations/{id}/messages */
    @Synchronized fun rename(call: Call): Reply {
        val title = call.param("title")?.trim().orEmpty()
        if (title.isEmpty()) throw badRequest("标题不能为空")
        conv(call, call.tail).apply { this.title = title; updatedAt = System.currentTimeMillis() }
        return ok(message = "已重命名")
    }

    @Synchronized fun delete(call: Call): Reply {
        conversations.remove(conv(call, call.tail).id)
        messages.remove(call.tail)
        return ok(message = "已删除")
    }

    @Synchronized fun messages(call: Call): Reply {
        if (!call.tail.endsWith("/messages")) throw StubError(404, "common.notFound", "接口不存在：${call.path}")
        val c = conv(call, call.tail.removeSuffix("/messages"))
        return ok(JsonArray(messages[c.id].orEmpty().map { m ->
            buildJsonObject {
                put("id", m.id)
                put("role", if (m.user) "user" else "assistant")
                put("content", m.content)
                put("images", buildJsonArray { m.images.forEach { add(JsonPrimitive(it)) } })
                m.task?.let { t ->
                    val urls = finish(t)
                    put("status", if (urls == null) "generating" else "completed")
                    put("generatedImages", buildJsonArray {
                        repeat(t.count) { i ->
                            add(buildJsonObject {
                                put("id", "${t.id}-$i")
                                put("status", if (urls == null) "generating" else "completed")
                                urls?.let { put("url", it[i]) }
                            })
                        }
                    })
                }
            }
        }))
    }

    /** GET /ai/templates */
    fun templates(call: Call): Reply = ok(buildJsonArray {
        listOf("海报" to "一张简洁的活动海报，标题醒目，留白充足", "头像" to "卡通风格的头像，纯色背景").forEachIndexed { i, (name, prompt) ->
            add(buildJsonObject { put("id", "t$i"); put("name", name); put("description", prompt); put("prompt", prompt) })
        }
    })

    /** POST /ai/generate {conversationId, prompt, inputImageRecordIds?, params:{model, count, size, quality}} → taskId; counts against today's limit. */
    @Synchronized fun generate(call: Call): Reply {
        val owner = owner(call)
        val body = call.json ?: throw badRequest("请求体不是有效的 JSON 对象")
        val c = conv(call, body.string("conversationId").orEmpty())
        val prompt = body.string("prompt")?.trim().orEmpty()
        if (prompt.isEmpty()) throw badRequest("请输入提示词")
        val params = body["params"] as? JsonObject ?: JsonObject(emptyMap())
        val count = params.string("count")?.toIntOrNull() ?: 1
        if (count !in 1..4) throw badRequest("每次可生成 1-4 张")
        val size = params.string("size")?.takeIf { it in SIZES } ?: throw badRequest("不支持的尺寸")
        val mine = state.recordsOf(owner)
        val inputs = (body["inputImageRecordIds"] as? JsonArray).orEmpty().map { id ->
            val n = runCatching { id.jsonPrimitive.int }.getOrNull()
            mine.firstOrNull { it.id == n } ?: throw badRequest("参考图不存在")
        }
        if (inputs.size > 4) throw badRequest("参考图最多 4 张")
        if (remaining(owner) < count) throw StubError(429, "ai.quota.exceeded", "今日 AI 生图次数已用完（每日 $dailyLimit 张）")
        used.merge("$owner|${today()}", count, Int::plus)
        val now = System.currentTimeMillis()
        val task = AiTask("task-${state.randomToken(10)}", owner, prompt, size, count, now)
        tasks[task.id] = task
        messages.getOrPut(c.id) { mutableListOf() }.apply {
            add(AiMsg("m${state.newId()}", true, prompt, inputs.map { state.settings.publicBase + it.urlPath }))
            add(AiMsg("m${state.newId()}", false, "", emptyList(), task))
        }
        c.updatedAt = now
        if (c.title == "新对话") c.title = prompt.take(20)
        println("[stub] ai generate ${task.id}: \"$prompt\" ×$count $size (${remaining(owner)} left today)")
        return ok(buildJsonObject { put("taskId", task.id) })
    }

    /** GET /ai/generate/{taskId}/status */
    @Synchronized fun status(call: Call): Reply {
        val task = tasks[call.tail.removeSuffix("/status")]?.takeIf { it.owner == owner(call) }
            ?: throw StubError(404, "ai.task.notFound", "任务不存在")
        return ok(buildJsonObject { put("status", if (finish(task) == null) "generating" else "success") })
    }

    /** Draws the task's pictures once [RENDER_MS] has passed; null while still "generating". */
    private fun finish(task: AiTask): List<String>? {
        task.urls?.let { return it }
        if (System.currentTimeMillis() - task.createdAt < RENDER_MS) return null
        val (w, h) = task.size.split('x').map { it.toInt() / 2 }
        task.urls = (0 until task.count).map { i -> store(task, i, render(task.prompt, i, w, h)) }
        return task.urls
    }

    private fun render(prompt: String, index: Int, w: Int, h: Int): ByteArray {
        val image = BufferedImage(w, h, BufferedImage.TYPE_INT_RGB)
        val g = image.createGraphics()
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON)
        val hue = ((prompt.hashCode() and 0xffff) / 65535f + index * 0.17f) % 1f
        g.color = Color.getHSBColor(hue, 0.45f, 0.95f)
        g.fillRect(0, 0, w, h)
        g.color = Color.getHSBColor((hue + 0.5f) % 1f, 0.6f, 0.8f)
        val d = minOf(w, h) / 2
        if (index % 2 == 0) g.fillOval((w - d) / 2, (h - d) / 2 - h / 10, d, d) else g.fillRect((w - d) / 2, (h - d) / 2 - h / 10, d, d)
        g.color = Color.DARK_GRAY
        g.font = Font(Font.SANS_SERIF, Font.BOLD, maxOf(14, w / 18))
        val lines = prompt.split(Regex("\\s+")).fold(mutableListOf("")) { acc, word ->
            if (g.fontMetrics.stringWidth(acc.last() + " " + word) > w - 40 && acc.last().isNotEmpty()) acc += word
            else acc[acc.size - 1] = (acc.last() + " " + word).trim()
            acc
        }.take(3)
        lines.forEachIndexed { i, line -> g.drawString(line, 20, h - 20 - (lines.size - 1 - i) * g.fontMetrics.height) }
        g.dispose()
        return ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
    }

    private fun store(task: AiTask, index: Int, png: ByteArray): String {
        val id = state.newId()
        val name = "ai-$id.png"
        val file = state.settings.filesDir.resolve(name).apply { writeBytes(png) }
        val now = System.currentTimeMillis()
        val urlPath = "/f/ai/${task.id}-$index/$name"
        state.addRecord(Record(id, task.owner, name, urlPath, file, "image/png", png.size.toLong(), "ai", "NORMAL", now, now + 180 * 24 * 3600_000L))
        return state.settings.publicBase + urlPath
    }
}
