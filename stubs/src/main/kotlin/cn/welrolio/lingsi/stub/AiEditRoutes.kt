// Stand-in for the AI image-edit service (a plain stand-in, no AI), like AiRoutes' generation: the
// "edit" is a JDK image operation on the input file chosen from the prompt's words (黑白/gray, 反色/invert,
// 模糊/blur, 翻转/flip, 旋转/rotate, else brighter); a transparent background makes the pixels near the
// top-left corner's colour transparent. The result is a PNG stored as a new upload record of the user. The daily
// edit limit is kept per account (-Dstub.aiEditDailyLimit, default 5).
package cn.welrolio.lingsi.stub

import java.awt.geom.AffineTransform
import java.awt.image.AffineTransformOp
import java.awt.image.BufferedImage
import java.awt.image.ConvolveOp
import java.awt.image.Kernel
import java.awt.image.RescaleOp
import java.io.ByteArrayOutputStream
import java.time.LocalDate
import java.time.ZoneId
import javax.imageio.ImageIO
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

private const val EDIT_MS = 1500L

class AiEditTask(val id: String, val owner: String, val createdAt: Long, var result: Record? = null, var errorCode: String? = null)

class AiEditRoutes(private val state: State, private val files: FileRoutes) {
    private val dailyLimit = System.getProperty("stub.aiEditDailyLimit")?.toIntOrNull() ?: 5
    private val tasks = HashMap<String, AiEditTask>()
    /** "owner|yyyy-MM-dd" → edits submitted that day. */
    private val used = HashMap<String, Int>()

    private fun owner(call: Call) = "acct:${call.requireUser().email}"
    private fun remaining(owner: String) =
        maxOf(0, dailyLimit - (used["$owner|${LocalDate.now(ZoneId.of("Asia/Shanghai"))}"] ?: 0))

    /** GET /api/image-processing/ai-edit/capability */
    @Synchronized fun capability(call: Call): Reply = ok(buildJsonObject {
        put("enabled", true)
        put("eligible", true)
        put("transparentBackgroundAvailable", true)
        put("dailyLimit", dailyLimit)
        put("remaining", remaining(owner(call)))
    })

    /** POST …/tasks {uploadRecordId, prompt, transparentBackground} → taskId; the edit is made at once and counted for today. */
    @Synchronized fun submit(call: Call): Reply {
        val owner = owner(call)
        val body = call.json ?: throw badRequest("请求体不是有效的 JSON 对象")
        val prompt = body.string("prompt")?.trim().orEmpty()
        if (prompt.isEmpty()) throw badRequest("请输入提示词")
        val id = body.string("uploadRecordId")?.toIntOrNull()
        val input = state.recordsOf(owner).firstOrNull { it.id == id } ?: throw StubError(404, "aiEdit.record.notFound", "文件不存在")
        if (remaining(owner) <= 0) throw StubError(429, "aiEdit.quota.exceeded", "今日 AI 改图次数已用完（每日 $dailyLimit 次）")
        used.merge("$owner|${LocalDate.now(ZoneId.of("Asia/Shanghai"))}", 1, Int::plus)
        val task = AiEditTask("edit-${state.randomToken(10)}", owner, System.currentTimeMillis())
        tasks[task.id] = task
        val source = runCatching { ImageIO.read(input.file) }.getOrNull()
        if (source == null) task.errorCode = "aiEdit.input.unreadable"
        else task.result = store(task, input, edit(source, prompt, body.string("transparentBackground") == "true"))
        println("[stub] ai edit ${task.id} of #${input.id}: \"$prompt\" -> ${task.result?.fileName ?: task.errorCode} (${remaining(owner)} left today)")
        return ok(buildJsonObject { put("taskId", task.id) })
    }

    /** GET …/tasks/{id}: PROCESSING for [EDIT_MS], then SUCCESS with the new record, or FAILED with its errorCode. */
    @Synchronized fun task(call: Call): Reply {
        val task = tasks[call.tail]?.takeIf { it.owner == owner(call) } ?: throw StubError(404, "aiEdit.task.notFound", "任务不存在")
        return ok(buildJsonObject {
            when {
                System.currentTimeMillis() - task.createdAt < EDIT_MS -> put("status", "PROCESSING")
                task.result != null -> { put("status", "SUCCESS"); put("result", files.recordJson(task.result!!)) }
                else -> { put("status", "FAILED"); put("errorCode", task.errorCode) }
            }
        })
    }

    private fun edit(source: BufferedImage, prompt: String, transparent: Boolean): BufferedImage {
        val p = prompt.lowercase()
        fun has(vararg words: String) = words.any { it in p }
        val rgb = BufferedImage(source.width, source.height, BufferedImage.TYPE_INT_RGB)
        rgb.createGraphics().apply { drawImage(source, 0, 0, null); dispose() }
        var out: BufferedImage = when {
            has("黑白", "灰", "gray", "grey") -> BufferedImage(rgb.width, rgb.height, BufferedImage.TYPE_BYTE_GRAY)
                .also { it.createGraphics().apply { drawImage(rgb, 0, 0, null); dispose() } }
            has("反色", "invert", "negative") -> RescaleOp(-1f, 255f, null).filter(rgb, null)
            has("模糊", "blur") -> ConvolveOp(Kernel(5, 5, FloatArray(25) { 1f / 25 }), ConvolveOp.EDGE_NO_OP, null).filter(rgb, null)
            has("翻转", "镜像", "flip", "mirror") ->
                AffineTransformOp(AffineTransform(-1.0, 0.0, 0.0, 1.0, rgb.width.toDouble(), 0.0), AffineTransformOp.TYPE_NEAREST_NEIGHBOR).filter(rgb, null)
            has("旋转", "rotate") -> BufferedImage(rgb.height, rgb.width, BufferedImage.TYPE_INT_RGB).also {
                it.createGraphics().apply { translate(rgb.height, 0); rotate(Math.PI / 2); drawImage(rgb, 0, 0, null); dispose() }
            }
            else -> RescaleOp(1.25f, 10f, null).filter(rgb, null)
        }
        if (transparent) {
            // The background is taken as the edited image's top-left colour; pixels close to it become clear.
            val bg = out.getRGB(0, 0)
            val clear = BufferedImage(out.width, out.height, BufferedImage.TYPE_INT_ARGB)
            clear.createGraphics().apply { drawImage(out, 0, 0, null); dispose() }
            val near = { c: Int -> (0..2).sumOf { s -> Math.abs((c shr (8 * s) and 0xff) - (bg shr (8 * s) and 0xff)) } < 60 }
            for (y in 0 until clear.height) for (x in 0 until clear.width) if (near(clear.getRGB(x, y))) clear.setRGB(x, y, 0)
            out = clear
        }
        return out
    }

    private fun store(task: AiEditTask, input: Record, image: BufferedImage): Record {
        val png = ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
        val id = state.newId()
        val name = input.fileName.substringBeforeLast('.') + "-ai.png"
        val file = state.settings.filesDir.resolve("ai-edit-$id.png").apply { writeBytes(png) }
        val now = System.currentTimeMillis()
        val record = Record(id, task.owner, name, "/f/ai-edit/${task.id}/$name", file, "image/png", png.size.toLong(), input.dir, "NORMAL", now, now + 180 * 24 * 3600_000L)
        state.addRecord(record)
        return record
    }
}
