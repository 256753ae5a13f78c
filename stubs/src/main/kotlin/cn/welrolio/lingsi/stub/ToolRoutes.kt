// Tools: batch compress/convert over SSE (JDK ImageIO on the stored files), similar-image search by
// a 64-bit dHash, category tags from a plain rule (orientation + dominant colour), video → GIF tasks (Gif.kt).
package cn.welrolio.lingsi.stub

import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.URI
import java.util.concurrent.ConcurrentHashMap
import javax.imageio.IIOImage
import javax.imageio.ImageIO
import javax.imageio.ImageWriteParam
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

class ToolRoutes(private val state: State, private val files: FileRoutes) {
    private val gifTasks = ConcurrentHashMap<String, JsonObject>()

    private fun ownerOf(call: Call) = files.owner(call, files.uidOf(call)) ?: throw badRequest("缺少 uid")

    /** The caller's record at an absolute file URL, or null. */
    private fun recordOf(owner: String, url: String): Record? =
        runCatching { URI(url.substringBefore('?')).path }.getOrNull()?.let(state::recordAt)?.takeIf { it.owner == owner }

    // ── GET /img/compress/batch and /img/convert/batch (SSE, one event per file) ──

    fun compress(call: Call) = batch(call, call.param("outputFormat") ?: "jpg", call.param("quality")?.toIntOrNull() ?: 80, "compress-error")
    fun convert(call: Call) = batch(call, call.param("targetFormat") ?: "jpg", 90, "convert-error")

    private fun batch(call: Call, format: String, quality: Int, errorEvent: String): Reply {
        val owner = ownerOf(call)
        val urls = runCatching { kotlinx.serialization.json.Json.parseToJsonElement(call.param("imageUrls")!!) as JsonArray }
            .getOrNull()?.map { it.jsonPrimitive.content } ?: throw badRequest("imageUrls 必须是 JSON 数组")
        val out = StringBuilder()
        fun event(name: String, data: JsonObject) = out.append("event: $name\ndata: $data\n\n")
        urls.forEachIndexed { i, url ->
            val src = recordOf(owner, url)
            val name = url.substringBefore('?').substringAfterLast('/')
            val bytes = runCatching { encode(src!!.file, format, quality) }.getOrElse { null }
            if (src == null || bytes == null) {
                val msg = if (src == null) "文件不存在" else "无法处理为 $format"
                event(errorEvent, buildJsonObject {
                    put("fileName", name); put("url", url); put("error", msg); put("message", msg); put("current", i + 1); put("total", urls.size)
                })
                return@forEachIndexed
            }
            val made = store(src, src.fileName.substringBeforeLast('.') + "." + format, bytes, "image/" + (if (format == "jpg") "jpeg" else format))
            val rate = 1.0 - bytes.size.toDouble() / src.sizeBytes
            event("done", buildJsonObject {
                put("current", i + 1); put("total", urls.size); put("fileName", name)
                put("from", src.sizeBytes); put("to", bytes.size); put("compressed", bytes.size < src.sizeBytes); put("format", format)
                put("url", url); put("recordUrl", files.recordJson(made)["url"]!!); put("originalSize", src.sizeBytes)
                put("compressedSize", bytes.size); put("compressionRate", rate); put("message", "完成")
            })
        }
        event("complete", buildJsonObject { put("total", urls.size) })
        return Reply(200, out.toString().toByteArray(), "text/event-stream; charset=utf-8")
    }

    /** Re-encodes [file] as [format] (jpg at [quality]/100); null when ImageIO can't read it or write that format. */
    private fun encode(file: File, format: String, quality: Int): ByteArray? {
        val image = ImageIO.read(file) ?: return null
        val writer = ImageIO.getImageWritersByFormatName(format).asSequence().firstOrNull() ?: return null
        val rgb = if (format == "png") image else BufferedImage(image.width, image.height, BufferedImage.TYPE_INT_RGB).also {
            it.createGraphics().apply { drawImage(image, 0, 0, java.awt.Color.WHITE, null); dispose() }
        }
        val out = ByteArrayOutputStream()
        ImageIO.createImageOutputStream(out).use { ios ->
            writer.output = ios
            val param = writer.defaultWriteParam
            if (format == "jpg") {
                param.compressionMode = ImageWriteParam.MODE_EXPLICIT
                param.compressionQuality = quality.coerceIn(1, 100) / 100f
            }
            writer.write(null, IIOImage(rgb, null, null), param)
            writer.dispose()
        }
        return out.toByteArray()
    }

    /** Stores [bytes] as a new file of the same owner and directory as [src]. */
    private fun store(src: Record, fileName: String, bytes: ByteArray, type: String): Record {
        val id = state.newId()
        val file = state.settings.filesDir.resolve("$id-" + fileName.replace(Regex("[^A-Za-z0-9._-]"), "_")).apply { writeBytes(bytes) }
        val record = Record(id, src.owner, fileName, "/f/tools/$id/$fileName", file, type, bytes.size.toLong(), src.dir,
            src.storageType, System.currentTimeMillis(), src.expireTime)
        state.addRecord(record)
        return record
    }

    // ── POST /img/search (multipart: maxResults, maxDistance, file | imageUrl) ──

    fun search(call: Call): Reply {
        val owner = ownerOf(call)
        val parts = Multipart.parse(call.body(20 * Settings.MB), Multipart.boundary(call.contentType) ?: throw badRequest("需要 multipart"))
        fun field(name: String) = parts.firstOrNull { it.name == name && it.fileName == null }?.text()?.trim()
        val image = parts.firstOrNull { it.name == "file" }?.let { ImageIO.read(it.bytes.inputStream()) }
            // One of the caller's own files is read in place; any other link is fetched, as an upload's fromUrl is.
            ?: field("imageUrl")?.let { url -> recordOf(owner, url)?.file?.readBytes() ?: files.fetch(url, 20 * Settings.MB).bytes }
                ?.let { runCatching { ImageIO.read(it.inputStream()) }.getOrNull() }
            ?: throw badRequest("无法读取要搜索的图片")
        val hash = dHash(image)
        val maxDistance = field("maxDistance")?.toIntOrNull() ?: 10
        val matches = state.recordsOf(owner).filter { it.contentType.startsWith("image/") }.mapNotNull { r ->
            val other = runCatching { ImageIO.read(r.file) }.getOrNull() ?: return@mapNotNull null
            val d = java.lang.Long.bitCount(hash xor dHash(other))
            if (d <= maxDistance) r to d else null
        }.sortedBy { it.second }.take(field("maxResults")?.toIntOrNull() ?: 10)
        return ok(buildJsonArray {
            matches.forEach { (r, d) ->
                add(buildJsonObject { put("record", files.recordJson(r)); put("hammingDistance", d); put("similarityScore", (64 - d) * 100.0 / 64) })
            }
        })
    }

    // ── GET /img/image-categories/options and /img/image-categories ──

    fun categoryOptions(call: Call): Reply {
        val counts = state.recordsOf(ownerOf(call)).flatMap { tags(it) }.groupingBy { it.first }.eachCount()
        return ok(JsonArray(counts.map { (code, n) -> buildJsonObject { put("code", code); put("nameZh", TAG_NAMES[code]); put("nameEn", code); put("imageCount", n) } }))
    }

    fun categories(call: Call): Reply {
        val wanted = call.query["tagCodes"].orEmpty()
        val page = (call.param("page")?.toIntOrNull() ?: 1).coerceAtLeast(1)
        val pageSize = (call.param("pageSize")?.toIntOrNull() ?: 40).coerceIn(1, 200)
        val tagged = state.recordsOf(ownerOf(call)).map { it to tags(it) }
            .filter { (_, t) -> t.isNotEmpty() && t.map { it.first }.containsAll(wanted) }
        val items = tagged.drop((page - 1) * pageSize).take(pageSize).map { (r, t) ->
            buildJsonObject {
                put("uploadId", r.id); put("fileName", r.fileName); put("imageUrl", files.recordJson(r)["url"]!!); put("uploadTime", r.createdAt)
                put("labels", buildJsonArray { t.forEach { (code, score) -> add(buildJsonObject { put("code", code); put("nameZh", TAG_NAMES[code]); put("nameEn", code); put("score", score) }) } })
            }
        }
        return ok(buildJsonObject { put("data", JsonArray(items)); put("total", tagged.size.toString()) })
    }

    /** Orientation and dominant colour (share of pixels whose strongest channel it is) of an image record. */
    private fun tags(r: Record): List<Pair<String, Double>> {
        if (!r.contentType.startsWith("image/")) return emptyList()
        val img = runCatching { ImageIO.read(r.file) }.getOrNull() ?: return emptyList()
        val orientation = when { img.width > img.height -> "landscape"; img.width < img.height -> "portrait"; else -> "square" }
        val votes = IntArray(3)
        for (y in 0 until img.height step maxOf(1, img.height / 32)) for (x in 0 until img.width step maxOf(1, img.width / 32)) {
            val p = img.getRGB(x, y)
            val c = intArrayOf(p shr 16 and 255, p shr 8 and 255, p and 255)
            votes[c.indices.maxBy { c[it] }]++
        }
        val top = votes.indices.maxBy { votes[it] }
        return listOf(orientation to 1.0, listOf("red", "green", "blue")[top] to votes[top].toDouble() / votes.sum())
    }

    // ── POST /img/video-to-gif/tasks and GET /img/video-to-gif/tasks/{id} ──

    fun submitGif(call: Call): Reply {
        val parts = Multipart.parse(call.body(200 * Settings.MB), Multipart.boundary(call.contentType) ?: throw badRequest("需要 multipart"))
        val video = parts.firstOrNull { it.name == "file" } ?: throw badRequest("缺少视频文件")
        fun field(name: String) = parts.firstOrNull { it.name == name && it.fileName == null }?.text()?.trim()
        val owner = files.owner(call, field("uid")) ?: throw badRequest("缺少 uid")
        val start = field("startSeconds")?.toDoubleOrNull() ?: 0.0
        val duration = (field("durationSeconds")?.toIntOrNull() ?: 3).coerceIn(1, 30)
        val fps = (field("fps")?.toIntOrNull() ?: 10).coerceIn(1, 30)
        val width = (field("width")?.toIntOrNull() ?: 320).coerceIn(16, 1920)
        val id = state.randomToken(12)
        val name = (video.fileName ?: "video").substringBeforeLast('.').ifEmpty { "video" } + ".gif"
        fun task(status: String, message: String, url: String? = null) = buildJsonObject {
            put("taskId", id); put("status", status); put("message", message); url?.let { put("url", it) }
        }
        gifTasks[id] = task("RUNNING", "转换中")
        Thread {
            gifTasks[id] = runCatching { Gif.fromVideo(video.bytes, start, duration, fps, width) }.fold({ gif ->
                val file = state.settings.filesDir.resolve("$id-" + name.replace(Regex("[^A-Za-z0-9._-]"), "_")).apply { writeBytes(gif) }
                val now = System.currentTimeMillis()
                val record = Record(state.newId(), owner, name, "/f/gif/$id/$name", file, "image/gif", gif.size.toLong(), "", "NORMAL", now, null)
                state.addRecord(record)
                task("SUCCESS", "转换完成", state.settings.publicBase + record.urlPath)
            }, { task("FAILED", "服务器无法解码该视频（${video.fileName ?: "video"}）：${it.message}") })
        }.start()
        return ok(buildJsonObject { put("taskId", id) })
    }

    fun gifTask(call: Call): Reply =
        ok(gifTasks[call.path.substringAfterLast('/')] ?: throw StubError(404, "task.notFound", "任务不存在"))

    companion object {
        private val TAG_NAMES = mapOf("landscape" to "横图", "portrait" to "竖图", "square" to "方图", "red" to "红色调", "green" to "绿色调", "blue" to "蓝色调")

        /** 64-bit difference hash: 9×8 grey thumbnail, one bit per left < right neighbour pair. */
        fun dHash(image: BufferedImage): Long {
            val small = BufferedImage(9, 8, BufferedImage.TYPE_BYTE_GRAY)
            small.createGraphics().apply { drawImage(image, 0, 0, 9, 8, null); dispose() }
            var hash = 0L
            for (y in 0 until 8) for (x in 0 until 8) {
                hash = (hash shl 1) or (if (small.raster.getSample(x, y, 0) < small.raster.getSample(x + 1, y, 0)) 1L else 0L)
            }
            return hash
        }
    }
}
