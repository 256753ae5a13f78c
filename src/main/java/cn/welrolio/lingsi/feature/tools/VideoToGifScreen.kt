package cn.welrolio.lingsi.feature.tools

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import cn.welrolio.lingsi.LocalContainer
import cn.welrolio.lingsi.core.model.formatBytes
import cn.welrolio.lingsi.core.network.ApiException
import cn.welrolio.lingsi.core.network.submitVideoToGif
import cn.welrolio.lingsi.core.network.videoToGifTask
import cn.welrolio.lingsi.core.ui.ErrorDialog
import cn.welrolio.lingsi.core.ui.SubScreen
import cn.welrolio.lingsi.feature.upload.StagedFile
import cn.welrolio.lingsi.feature.upload.UploadStaging
import coil.compose.AsyncImage
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 视频转 GIF。
 *
 * 选一段视频（系统照片选择器，复制进 [UploadStaging]），设定起始时间、时长、帧率与宽度后上传，
 * 服务器建转换任务；页面每 1.5 秒查询一次任务，成功后显示 GIF 并可复制链接。
 */
@Composable
fun VideoToGifScreen(nav: NavController) {
    val c = LocalContainer.current
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    var source by remember { mutableStateOf<Uri?>(null) }
    var video by remember { mutableStateOf<StagedFile?>(null) }
    var start by remember { mutableStateOf("0") }
    var duration by remember { mutableFloatStateOf(3f) }
    var fps by remember { mutableFloatStateOf(10f) }
    var width by remember { mutableStateOf(320) }
    /** 上传进度 0..1；上传完成后为 1，直到任务结束；null 表示空闲 */
    var progress by remember { mutableStateOf<Float?>(null) }
    var gifUrl by remember { mutableStateOf<String?>(null) }
    var error by remember { mutableStateOf<String?>(null) }

    // 离开页面时删除暂存的视频
    DisposableEffect(Unit) { onDispose { video?.let { UploadStaging.discard(it.file) } } }

    val picker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) scope.launch {
            runCatching { withContext(Dispatchers.IO) { UploadStaging.stage(context, uri, "video") } }
                .onSuccess { staged ->
                    video?.let { UploadStaging.discard(it.file) }
                    video = staged
                    source = uri
                    gifUrl = null
                }
                .onFailure { error = "无法读取视频：${it.message}" }
        }
    }

    SubScreen("视频转 GIF", onBack = { nav.popBackStack() }) {
        Column(
            Modifier.verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            val busy = progress != null
            OutlinedButton(
                enabled = !busy,
                onClick = { picker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.VideoOnly)) },
            ) { VideoPickLabel(source) }
            video?.let { Text("${it.fileName}，${formatBytes(it.file.length())}", style = MaterialTheme.typography.bodySmall) }

            OutlinedTextField(
                start,
                { start = it },
                label = { Text("起始时间（秒）") },
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                modifier = Modifier.fillMaxWidth(),
            )
            Text("时长：${duration.toInt()} 秒")
            Slider(duration, { duration = it }, valueRange = 1f..10f, steps = 8)
            Text("帧率：${fps.toInt()} fps")
            Slider(fps, { fps = it }, valueRange = 5f..20f, steps = 14)
            Text("宽度")
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                listOf(240, 320, 480).forEach { w ->
                    FilterChip(selected = width == w, onClick = { width = w }, label = { Text("${w}px") })
                }
            }

            progress?.let { value ->
                if (value < 1f) {
                    LinearProgressIndicator(progress = { value }, modifier = Modifier.fillMaxWidth())
                    Text("上传中 ${(value * 100).toInt()}%")
                } else {
                    LinearProgressIndicator(Modifier.fillMaxWidth())
                    Text("转换中")
                }
            } ?: Button(
                modifier = Modifier.fillMaxWidth(),
                enabled = video != null,
                onClick = {
                    val staged = video ?: return@Button
                    gifUrl = null
                    progress = 0f
                    scope.launch {
                        runCatching {
                            val id = c.uploader.submitVideoToGif(
                                staged.file, staged.fileName, c.session.uid, start.toDoubleOrNull() ?: 0.0,
                                duration.toInt(), fps.toInt(), width,
                            ) { progress = it }
                            progress = 1f
                            var task = c.api.videoToGifTask(id)
                            while (!task.isSuccess && !task.isFailed) {
                                delay(1500)
                                task = c.api.videoToGifTask(id)
                            }
                            if (task.isFailed) throw ApiException.Server(task.message ?: "转换失败")
                            task.url ?: throw ApiException.InvalidResponse()
                        }.onSuccess { gifUrl = it }
                            .onFailure { if (it !is CancellationException) error = "转换失败：${it.message}" }
                        progress = null
                    }
                },
            ) { Text("开始转换") }

            gifUrl?.let { url ->
                AsyncImage(url, "GIF", Modifier.fillMaxWidth().heightIn(max = 320.dp), contentScale = ContentScale.Fit)
                SelectionContainer { Text(url, style = MaterialTheme.typography.bodySmall) }
                OutlinedButton(onClick = { c.toast.copy(url, "GIF 链接已复制") }) { Text("复制链接") }
            }

            Text(
                "视频上传到服务器转换，转好的 GIF 存入你的文件。",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }

    ErrorDialog(error, onDismiss = { error = null })
}
