/*
 * Two Compose screens for working on uploaded images. The batch screen sends the chosen records'
 * URLs to a compress or convert call, then collects the returned event flow in a coroutine. Each
 * event becomes a result row and updates the progress and byte totals. The Job it launches doubles
 * as the "running" flag that locks the controls. The watermark screen builds a watermarked URL
 * from the text, size, opacity and tiling choices, previews it after a quiet period, and offers
 * copy, Markdown and short-link actions.
 */
package cn.welrolio.lingsi.feature.tools

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import cn.welrolio.lingsi.LocalContainer
import cn.welrolio.lingsi.core.links.LinkFormat
import cn.welrolio.lingsi.core.links.LinkFormatter
import cn.welrolio.lingsi.core.model.BatchToolEvent
import cn.welrolio.lingsi.core.model.UploadRecord
import cn.welrolio.lingsi.core.network.compressBatch
import cn.welrolio.lingsi.core.network.convertBatch
import cn.welrolio.lingsi.core.ui.ErrorDialog
import cn.welrolio.lingsi.core.ui.SubScreen
import cn.welrolio.lingsi.feature.galleries.ImagePickerDialog
import coil.compose.SubcomposeAsyncImage
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// 批量压缩 / 格式转换 SSE 工具调用 + 文字水印。
@Composable
fun BatchToolScreen(compress: Boolean, nav: NavController) {
    // The container supplies the API, settings, toast helper and the records queued for this tool.
    val c = LocalContainer.current
    val scope = rememberCoroutineScope()
    // remember makes the queued records get consumed only on first composition, not again on every
    // recomposition.
    val records = remember {
        mutableStateListOf<UploadRecord>().apply { addAll(c.consumePendingToolRecords()) }
    }
    var picking by remember { mutableStateOf(false) }
    // Quality is used only in compress mode and is sent as an Int in 1..100, matching the slider
    // range.
    var quality by remember { mutableFloatStateOf(80f) }
    var webp by remember { mutableStateOf(false) }
    // The target format is used only in convert mode; the webp flag applies only to compress mode.
    var format by remember { mutableStateOf("jpg") }
    var job by remember { mutableStateOf<Job?>(null) }
    var current by remember { mutableIntStateOf(0) }
    var total by remember { mutableIntStateOf(0) }
    var status by remember { mutableStateOf<String?>(null) }
    val results = remember { mutableStateListOf<BatchResult>() }
    var originalBytes by remember { mutableLongStateOf(0L) }
    var compressedBytes by remember { mutableLongStateOf(0L) }
    var error by remember { mutableStateOf<String?>(null) }
    // Recomputed on each recomposition from the job; because the job is nulled when its coroutine
    // ends, any finish, failure or stop turns this false.
    val running = job?.isActive == true
    // Which failure event name counts as an error depends on the mode; events with names other
    // than this, "done" and "complete" are ignored.
    val errorEvent = if (compress) "compress-error" else "convert-error"

    // All counters and rows are reset before launching, so a second run does not add onto the
    // previous run's totals.
    fun start() {
        results.clear()
        originalBytes = 0L
        compressedBytes = 0L
        current = 0
        total = records.size
        status = null
        // The URL list is a snapshot taken at start; the picker is disabled while running, so
        // records cannot change mid-run anyway.
        val urls = records.map { it.url }
        val flow = if (compress) c.api.compressBatch(urls, quality.toInt(), webp)
        else c.api.convertBatch(urls, format)
        job = scope.launch {
            try {
                flow.collect { ev ->
                    val e = BatchToolEvent.parse(ev)
                    // The display name is the last path segment of the event URL. It is empty when
                    // parsing gives null or there is no URL.
                    val name = e?.url?.substringAfterLast('/').orEmpty()
                    when (ev.name) {
                        "done" -> {
                            val from = e?.originalSize ?: 0L
                            val to = e?.compressedSize ?: 0L
                            // Saved fraction of the original size. For example, 1000 → 250 gives
                            // 0.75, shown as "75.0%". A zero original divides by 1, so 0 → 0 shows
                            // 0.0%. A result larger than the original shows a negative value.
                            val saved = ((from - to).toDouble() / (if (from > 0) from.toDouble() else 1.0))
                            results.add(
                                BatchResult(
                                    fileName = name,
                                    newUrl = e?.recordUrl,
                                    detail = "$from B → $to B  ${"%.1f".format(saved * 100)}%",
                                    failed = false
                                )
                            )
                            originalBytes += from
                            compressedBytes += to
                            current = e?.current ?: (current + 1)
                            // Total starts at records.size and changes only if an event reports
                            // its own total.
                            total = e?.total ?: total
                        }

                        // Failures add a failed row only; byte totals and progress stay unchanged.
                        errorEvent -> results.add(BatchResult(fileName = name, newUrl = null, detail = e?.message ?: "未知错误", failed = true))
                        "complete" -> status = "完成"
                    }
                }
            } catch (e: CancellationException) {
                // The stop label is set before rethrowing, so the coroutine still ends as
                // cancelled and the finally block still runs.
                status = "已停止"
                throw e
            } catch (e: Exception) {
                // Other exceptions open the error dialog, and rows already collected stay visible.
                error = e.message
            } finally {
                // The finished run leaves the state, so the screen shows the start button again.
                job = null
            }
        }
    }

    SubScreen(if (compress) "图片压缩" else "格式转换", {
        // Leaving the screen cancels any run before popping, so no collection continues after
        // navigation.
        job?.cancel()
        nav.popBackStack()
    }) {
        LazyColumn(
            Modifier.fillMaxWidth(),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            item {
                // Picking is disabled while a run is active, which keeps records aligned with the
                // URLs in flight.
                OutlinedButton(
                    onClick = { picking = true },
                    enabled = !running,
                    modifier = Modifier.fillMaxWidth()
                ) { Text("选择图片（${records.size}）") }
            }
            item {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    if (compress) {
                        Text("压缩率：${quality.toInt()}")
                        // Slider callbacks update quality continuously; only its integer part is
                        // shown and sent.
                        Slider(quality, { quality = it }, enabled = !running, valueRange = 1f..100f)
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            FilterChip(selected = !webp, onClick = { webp = false }, label = { Text("jpg") }, enabled = !running)
                            FilterChip(selected = webp, onClick = { webp = true }, label = { Text("webp") }, enabled = !running)
                        }
                    } else {
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            listOf("jpg", "webp", "png").forEach { f ->
                                FilterChip(selected = format == f, onClick = { format = f }, label = { Text(f) }, enabled = !running)
                            }
                        }
                    }
                }
            }
            item {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // While running, the action button becomes stop, which cancels the job and
                    // ends up in the cancellation branch.
                    if (running) {
                        Button(
                            onClick = { job?.cancel() },
                            modifier = Modifier.fillMaxWidth()
                        ) { Text("停止") }
                    } else {
                        Button(
                            onClick = { start() },
                            enabled = records.isNotEmpty(),
                            modifier = Modifier.fillMaxWidth()
                        ) { Text(if (compress) "开始压缩" else "开始转换") }
                    }
                    // Progress appears only after a start with at least one record has set total
                    // above zero.
                    if (total > 0) Text("$current / $total")
                    status?.let { Text(it) }
                }
            }
            if (results.isNotEmpty()) {
                item {
                    // Byte totals are tracked only in compress mode; in convert mode this item
                    // renders nothing.
                    if (compress) {
                        Text("$originalBytes B → $compressedBytes B")
                    }
                }
                // One row per event in arrival order. Failed rows prefix the detail, and only
                // successful rows can carry a new URL.
                items(results) { r ->
                    Column(Modifier.fillMaxWidth()) {
                        Text(r.fileName, maxLines = 1)
                        Text(if (r.failed) "失败：${r.detail}" else r.detail)
                        r.newUrl?.let { Text(it, maxLines = 1) }
                    }
                }
            }
        }
    }
    // The picker allows up to 50 images, and a pick replaces the whole list rather than appending.
    if (picking) ImagePickerDialog("选择图片", 50, { picking = false }, { picked ->
        picking = false
        records.clear()
        records.addAll(picked)
    })
    // The dialog receives null when there is no error; dismissing clears it.
    ErrorDialog(error, { error = null })
}

// 文字水印：10 字上限、平铺、实时预览。生成短链
@Composable
fun WatermarkScreen(nav: NavController) {
    val c = LocalContainer.current
    val scope = rememberCoroutineScope()
    var record by remember { mutableStateOf<UploadRecord?>(null) }
    // The text starts from the saved setting, and each edit writes the value back.
    var text by remember { mutableStateOf(c.settings.watermarkText.value) }
    var fontSize by remember { mutableFloatStateOf(20f) }
    var opacity by remember { mutableFloatStateOf(50f) }
    var tile by remember { mutableStateOf(false) }
    var preview by remember { mutableStateOf<String?>(null) }
    var picking by remember { mutableStateOf(false) }
    var creatingShort by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    // 变化后 ~500ms 刷新预览。
    val watermarked = record?.let { if (text.isBlank()) null else Watermark.url(it.url, text.trim(), fontSize.toInt(), opacity.toInt(), tile) }
    // Keyed on the URL, so each change cancels the pending delay and restarts it; preview only
    // updates after 500 ms without further change.
    LaunchedEffect(watermarked) {
        delay(500)
        preview = watermarked
    }

    SubScreen("文字水印", { nav.popBackStack() }) {
        Column(
            Modifier
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // Falls back to the plain image when preview is null, such as before the first delay
            // ends or after the text is cleared.
            if (record != null) SubcomposeAsyncImage(
                (preview ?: record?.url), null,
                Modifier
                    .fillMaxWidth()
                    .heightIn(max = 320.dp),
                loading = { CircularProgressIndicator() },
                contentScale = ContentScale.Fit
            )
            OutlinedButton(
                onClick = { picking = true }
            ) { Text(if (record == null) "选择图片" else "更换图片") }
            OutlinedTextField(
                text,
                { text = it.take(Watermark.MAX_LENGTH); c.settings.watermarkText.set(text) },
                label = { Text("水印文字（最多 10 字）") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth()
            )
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                FilterChip(selected = !tile, onClick = { tile = false }, label = { Text("单个") })
                FilterChip(selected = tile, onClick = { tile = true }, label = { Text("平铺") })
            }
            Text("字号：${fontSize.toInt()}")
            // Size 12–72 and opacity 10–100 are truncated to Int when building the URL.
            Slider(fontSize, { fontSize = it }, valueRange = 12f..72f)
            Text("不透明度：${opacity.toInt()}%")
            Slider(opacity, { opacity = it }, valueRange = 10f..100f)
            // The link actions use the current URL right away, not the debounced preview.
            if (watermarked != null) {
                SelectionContainer { Text(watermarked) }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedButton(
                        onClick = { c.toast.copy(watermarked, "水印链接已复制") }
                    ) { Text("复制链接") }
                    OutlinedButton(
                        onClick = { c.toast.copy(LinkFormatter.format(LinkFormat.MARKDOWN, watermarked, record?.fileName.orEmpty()), "Markdown 已复制") }
                    ) { Text("Markdown") }
                    OutlinedButton(
                        onClick = { creatingShort = true; scope.launch { c.createWatermarkShortLink(watermarked, onError = { error = it }, onDone = { creatingShort = false }) } },
                        enabled = !creatingShort
                    ) { Text("生成短链") }
                }
            }
        }
    }
    if (picking) ImagePickerDialog("选择图片", 1, { picking = false }, { picked ->
        picking = false
        // The picker is limited to one image; an empty pick sets record to null, which hides the
        // preview and the link actions.
        record = picked.firstOrNull()
    })
    ErrorDialog(error, { error = null })
}
