/*
 * Lets the user pick a video with the system photo picker, reads its name, size, dimensions and
 * duration, then transcodes it on the device with a Media3 Transformer into either a resized,
 * bitrate-capped H.264 MP4 or an audio-only M4A. All screen state lives in remembered Compose
 * variables. The picker callback fills source and info, startTranscode writes progress, job and
 * output through setter lambdas, and the result buttons read output. A non-null progress marks the
 * screen busy, which disables picking and preset changes. The finished file sits in UploadStaging
 * and is discarded when a new pick or run replaces it, or when the screen leaves composition.
 */
package cn.welrolio.lingsi.feature.tools

import android.Manifest
import android.content.ContentValues
import android.content.Context
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.provider.OpenableColumns
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.runtime.rememberCoroutineScope
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.util.UnstableApi
import androidx.media3.effect.Presentation
import androidx.media3.transformer.DefaultEncoderFactory
import androidx.media3.transformer.EditedMediaItem
import androidx.media3.transformer.Effects
import androidx.media3.transformer.Transformer
import androidx.media3.transformer.VideoEncoderSettings
import androidx.navigation.NavController
import cn.welrolio.lingsi.AppContainer
import cn.welrolio.lingsi.LocalContainer
import cn.welrolio.lingsi.Routes
import cn.welrolio.lingsi.core.model.formatBytes
import cn.welrolio.lingsi.core.ui.ErrorDialog
import cn.welrolio.lingsi.core.ui.MediaSaver
import cn.welrolio.lingsi.core.ui.SubScreen
import cn.welrolio.lingsi.core.ui.shareFile
import cn.welrolio.lingsi.feature.upload.StagedFile
import cn.welrolio.lingsi.feature.upload.UploadStaging
import cn.welrolio.lingsi.switchTab
import java.io.File
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 视频压缩 / 抽取音频。
 *
 * 设备端用 Media3 Transformer 转码：输出 H.264 + AAC 的 MP4，短边缩放后按比特率控制
 * 体积；抽取音频则去掉视频轨，输出 AAC 的 M4A。
 *
 * 选视频走系统照片选择器，直接用 content:// 转码。
 *
 * 结果落到 [UploadStaging]，页面提供三个落点：加入上传队列、分享、写入系统媒体库。
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun LocalMediaScreen(nav: NavController) {
    val container = LocalContainer.current
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    // Picking sets source and clears info until probing finishes, so the start button, which needs
    // info, stays disabled in between.
    var source by remember { mutableStateOf<Uri?>(null) }
    var info by remember { mutableStateOf<VideoInfo?>(null) }
    var preset by remember { mutableStateOf(LocalMediaPreset.P720) }
    /** 转码进度 0..1；null 表示空闲 */
    var progress by remember { mutableStateOf<Float?>(null) }
    // Holds the running transcode only while a run is active. startTranscode clears it at the end,
    // so the cancel button has nothing to cancel afterwards.
    var job by remember { mutableStateOf<Job?>(null) }
    var output by remember { mutableStateOf<StagedFile?>(null) }
    var error by remember { mutableStateOf<String?>(null) }

    // 旧系统写入媒体库需要存储权限
    val legacyPermission = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { }

    // 离开页面时删除结果文件；上传用的是复制出的那份
    DisposableEffect(Unit) { onDispose { output?.let { UploadStaging.discard(it.file) } } }

    // 系统照片选择器
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) {
            // The old result file is deleted and cleared before the new video is probed, so any
            // shown result always belongs to the current source.
            output?.let { UploadStaging.discard(it.file) }
            output = null
            source = uri
            info = null
            scope.launch {
                // Probing does blocking content resolver and MediaMetadataRetriever work, hence
                // the IO dispatcher. On failure source is reset too, so the button label returns
                // to its first-pick text.
                runCatching { withContext(Dispatchers.IO) { probe(context, uri) } }
                    .onSuccess { info = it }
                    .onFailure {
                        error = "无法读取视频：${it.message}"
                        source = null
                    }
            }
        }
    }

    SubScreen("视频压缩 / 提取音频", onBack = { nav.popBackStack() }) {
        Column(
            Modifier.verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Busy is derived only from progress, which startTranscode sets to 0 at start and back
            // to null when the run ends.
            val busy = progress != null

            OutlinedButton(
                enabled = !busy,
                onClick = { picker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.VideoOnly)) },
            ) { VideoPickLabel(source) }

            info?.let { video ->
                Text(
                    buildString {
                        append(video.name)
                        // Duration is shown in seconds with one decimal; for example 83400 ms
                        // reads as 83.4 seconds.
                        append("\n" + String.format("%s×%s，%.1f 秒", video.width, video.height, video.durationMs / 1000f))
                        video.size?.let { append("，" + formatBytes(it)) }
                    },
                    style = MaterialTheme.typography.bodySmall,
                )
            }

            Text("输出")
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                LocalMediaPreset.entries.forEach { item ->
                    FilterChip(
                        selected = preset == item,
                        enabled = !busy,
                        onClick = { preset = item },
                        label = { Text(item.label) },
                    )
                }
            }
            // bitrate!! is evaluated only in the video branch. Audio-only presets take the first
            // branch. A bitrate of 2_000_000 would read as 2.0 Mbps.
            Text(
                if (preset.audioOnly) {
                    "只保留音轨，输出 AAC 编码的 M4A 文件。"
                } else {
                    "输出 H.264 MP4，短边不超过 ${preset.shortSide}px，码率约 ${preset.bitrate!! / 1_000_000.0} Mbps。"
                },
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )

            // let returns Unit while progress is set, so the elvis branch, the start button,
            // appears only when progress is null.
            progress?.let { value ->
                LinearProgressIndicator(progress = { value }, modifier = Modifier.fillMaxWidth())
                Row {
                    Text(
                        "处理中 ${(value * 100).toInt()}%，请保持在此页面",
                        modifier = Modifier.weight(1f),
                    )
                    // Cancelling reaches transcode's finally, which stops the transformer.
                    // startTranscode then discards the partial file and shows no error for a
                    // cancellation.
                    TextButton(onClick = { job?.cancel() }) { Text("取消") }
                }
            } ?: Button(
                modifier = Modifier.fillMaxWidth(),
                enabled = info != null,
                onClick = {
                    startTranscode(
                        scope, source, info, output, { output = it }, { progress = it },
                        context, preset, { error = it }, { job = it },
                    )
                },
            ) { Text("开始处理") }

            output?.let { result ->
                val sourceSize = info?.size
                Text(
                    buildString {
                        append("完成：${result.fileName}，${formatBytes(result.file.length())}")
                        if (sourceSize != null && sourceSize > 0) {
                            // Integer arithmetic truncates the ratio; a 30 MB result from a 120 MB
                            // source shows 25%. An unknown or zero source size skips the ratio and
                            // avoids dividing by zero.
                            append("（原文件的 ${result.file.length() * 100 / sourceSize}%）")
                        }
                    },
                )
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    Button(onClick = {
                        // 复制一份进上传队列，原文件留给分享与保存
                        val copy = UploadStaging.reserve(context, result.fileName)
                        result.file.copyTo(copy.file, overwrite = true)
                        container.uploads.enqueue(
                            listOf(copy),
                            container.settings.uploadDirectory.value,
                            container.settings.randomPath.value,
                        )
                        nav.switchTab(Routes.UPLOAD)
                    }) { Text("上传") }
                    // Shares the staged result itself, not the upload copy, so it stays usable
                    // after uploading.
                    OutlinedButton(onClick = { shareFile(context, result.file) }) { Text("分享") }
                    OutlinedButton(onClick = {
                        // 权限结果不等待，保存照常开始
                        if (MediaSaver.needsLegacyPermission) {
                            legacyPermission.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        }
                        scope.launch { saveResult(context, result, container, preset) }
                    }) { Text("保存到本地") }
                }
            }

            Text(
                "处理在手机上完成，不消耗流量；视频较长时会比较耗电，处理期间请不要离开此页面。",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }

    // The dialog is driven by error being non-null; dismissing clears it.
    ErrorDialog(error, onDismiss = { error = null })
}

/** 读取视频元信息。size 单独探测不到就留空 */
private fun probe(context: Context, uri: Uri): VideoInfo {
    // Falls back to a fixed name when the provider gives no display name.
    val name = UploadStaging.displayName(context, uri) ?: "video.mp4"
    // Any query failure, missing cursor or null column yields a null size, which hides the size
    // text and the percentage comparison.
    val size = runCatching {
        context.contentResolver.query(uri, arrayOf(OpenableColumns.SIZE), null, null, null)?.use { cursor ->
            if (cursor.moveToFirst() && !cursor.isNull(0)) cursor.getLong(0) else null
        }
    }.getOrNull()

    val retriever = MediaMetadataRetriever()
    return try {
        retriever.setDataSource(context, uri)
        // metaLong turns missing keys into 0, so an unreadable width, height or duration comes out
        // as 0 rather than throwing.
        val width = retriever.metaLong(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH).toInt()
        val height = retriever.metaLong(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT).toInt()
        val rotation = retriever.metaLong(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION)
        // 旋转 90/270 的视频，显示上的宽高是反的
        val rotated = rotation % 180 != 0L
        VideoInfo(
            name = name,
            durationMs = retriever.metaLong(MediaMetadataRetriever.METADATA_KEY_DURATION),
            width = if (rotated) height else width,
            height = if (rotated) width else height,
            size = size,
        )
    } finally {
        // Release runs even when setDataSource throws, and the exception still reaches the
        // picker's onFailure.
        retriever.release()
    }
}

/**
 * Absent or non-numeric metadata becomes 0.
 */
private fun MediaMetadataRetriever.metaLong(key: Int): Long = extractMetadata(key)?.toLongOrNull() ?: 0L

private fun startTranscode(
    scope: CoroutineScope,
    source: Uri?,
    info: VideoInfo?,
    output: StagedFile?,
    setOutput: (StagedFile?) -> Unit,
    setProgress: (Float?) -> Unit,
    context: Context,
    preset: LocalMediaPreset,
    setError: (String) -> Unit,
    setJob: (Job?) -> Unit,
) {
    // Does nothing when no video is selected or probing has not finished.
    val uri = source ?: return
    val video = info ?: return

    // Clears the previous result and sets progress to 0 right away, so the screen turns busy
    // before the coroutine even starts.
    output?.let { UploadStaging.discard(it.file) }
    setOutput(null)
    setProgress(0f)

    setJob(scope.launch {
        // The output file is reserved inside the coroutine, under a name derived from the preset
        // and the source name.
        val target = UploadStaging.reserve(context, preset.outputName(video.name))
        runCatching {
            // A null scaledSize means transcode applies no resize effect.
            transcode(context, uri, preset, video.scaledSize(preset), target.file) { setProgress(it) }
        }.onSuccess {
            setOutput(target)
        }.onFailure { error ->
            UploadStaging.discard(target.file)
            // A user cancel is not reported. Other failures show their message, and either way the
            // reserved file is deleted.
            if (error !is CancellationException) {
                setError("处理失败：${error.message}")
            }
        }
        // Reached after both success and failure, returning the screen to idle and clearing the
        // job.
        setProgress(null)
        setJob(null)
    })
}

/**
 * 单次转码，挂起直到完成。
 *
 * [size] 为缩放后的宽高（由 [VideoInfo.scaledSize] 算出），为 null 时不缩放。
 */
@OptIn(UnstableApi::class)
private suspend fun transcode(
    context: Context,
    uri: Uri,
    preset: LocalMediaPreset,
    size: Pair<Int, Int>?,
    target: File,
    onProgress: (Float) -> Unit,
) = coroutineScope {
    // Handed to the listener; this function suspends on it until the listener completes it or the
    // coroutine is cancelled.
    val finished = CompletableDeferred<Unit>()

    val transformer = Transformer.Builder(context)
        .setAudioMimeType(MimeTypes.AUDIO_AAC)
        .apply {
            // When the preset has no bitrate, nothing about video encoding is set here.
            preset.bitrate?.let { bitrate ->
                setVideoMimeType(MimeTypes.VIDEO_H264)
                setEncoderFactory(
                    DefaultEncoderFactory.Builder(context)
                        .setRequestedVideoEncoderSettings(
                            VideoEncoderSettings.Builder().setBitrate(bitrate).build(),
                        )
                        .build(),
                )
            }
        }
        .addListener(TranscodeListener(finished))
        .build()

    val item = EditedMediaItem.Builder(MediaItem.fromUri(uri)).apply {
        if (preset.audioOnly) {
            // Audio-only takes priority, so size is ignored when the video track is removed.
            setRemoveVideo(true)
        } else if (size != null) {
            setEffects(
                Effects(
                    /* audioProcessors= */ emptyList(),
                    /* videoEffects= */ listOf(Presentation.createForWidthAndHeight(size.first, size.second, Presentation.LAYOUT_SCALE_TO_FIT)),
                ),
            )
        }
    }.build()

    // start returns at once; completion and errors arrive through the listener, and progress comes
    // from the poller.
    transformer.start(item, target.absolutePath)
    // The poller is a child of this coroutineScope, so it must be cancelled before the function
    // can return.
    val reporter = launch { ProgressPoller(transformer, onProgress).run { poll() } }

    try {
        finished.await()
        // Progress is forced to 100% after success in case the last poll reported less.
        onProgress(1f)
    } finally {
        // Runs on success, failure and cancellation, because coroutineScope waits for all its
        // children before returning.
        reporter.cancel()
        // 取消或失败时停下仍在进行的转码
        if (!finished.isCompleted) transformer.cancel()
    }
}

/** 选视频按钮的文字：未选时“选择视频”，选过后“重新选择视频”。 */
@Composable
internal fun VideoPickLabel(source: Uri?) {
    Text(if (source == null) "选择视频" else "重新选择视频")
}

/** 把结果文件写入系统媒体库（音频进 Music/Lingsi，视频进 Movies/Lingsi），并提示结果。 */
private suspend fun saveResult(context: Context, result: StagedFile, container: AppContainer, preset: LocalMediaPreset) {
    // The insert and the byte copy run on the IO dispatcher. runCatching turns any failure into a
    // result that is shown as a toast.
    val saved = withContext(Dispatchers.IO) {
        runCatching {
            val values = ContentValues().apply {
                put(MediaStore.MediaColumns.DISPLAY_NAME, result.fileName)
                put(MediaStore.MediaColumns.MIME_TYPE, if (preset.audioOnly) "audio/mp4" else "video/mp4")
                val dir = if (preset.audioOnly) Environment.DIRECTORY_MUSIC else Environment.DIRECTORY_MOVIES
                // RELATIVE_PATH is set only when the legacy permission is not needed. Otherwise
                // the system default folder of the collection is used.
                if (!MediaSaver.needsLegacyPermission) put(MediaStore.MediaColumns.RELATIVE_PATH, "$dir/Lingsi")
            }
            val collection = if (preset.audioOnly) MediaStore.Audio.Media.EXTERNAL_CONTENT_URI else MediaStore.Video.Media.EXTERNAL_CONTENT_URI
            val resolver = context.contentResolver
            // A null insert result is turned into an exception, so it takes the same toast path as
            // other failures.
            val uri = resolver.insert(collection, values) ?: throw IOException("无法写入媒体库")
            // The file is copied only after the entry exists. A null output stream also fails with
            // the same message.
            resolver.openOutputStream(uri)?.use { out -> result.file.inputStream().use { it.copyTo(out) } } ?: throw IOException("无法写入媒体库")
        }
    }
    // Success and failure both end in a toast, and the error message from the failed step is
    // included.
    container.toast.show(saved.fold({ "已保存到本地" }, { "保存失败：${it.message}" }))
}
