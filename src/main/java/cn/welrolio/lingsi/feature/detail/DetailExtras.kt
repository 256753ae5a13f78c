/*
 * Three Compose surfaces that each take the API client and toast helper from LocalContainer and
 * keep their own remembered state. ShortLinkStatsScreen loads statistics once for a short id and
 * lists ranked sections and recent rows. PermanentSaveDialog loads the quota and any earlier
 * request, then lets an eligible record submit a reason. TextEditorDialog loads a record's text
 * and compares edits against that loaded copy. Before saving it checks a size cap, and before
 * closing with unsaved edits it asks for confirmation. Every surface routes failures into an error
 * string that an ErrorDialog shows and clears when dismissed.
 */
package cn.welrolio.lingsi.feature.detail

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController

import cn.welrolio.lingsi.AppContainer
import cn.welrolio.lingsi.LocalContainer
import cn.welrolio.lingsi.core.model.PermanentSaveQuota
import cn.welrolio.lingsi.core.model.PermanentSaveRequest
import cn.welrolio.lingsi.core.model.PermanentSaveSummary
import cn.welrolio.lingsi.core.model.DisplayFormat
import cn.welrolio.lingsi.core.model.ShortLinkStats
import cn.welrolio.lingsi.core.model.ShortLinkVisit
import cn.welrolio.lingsi.core.model.UploadRecord
import cn.welrolio.lingsi.core.model.formatBytes
import cn.welrolio.lingsi.core.network.permanentSaveQuota
import cn.welrolio.lingsi.core.network.permanentSaveRequest
import cn.welrolio.lingsi.core.network.saveTextContent
import cn.welrolio.lingsi.core.network.shortLinkStats
import cn.welrolio.lingsi.core.network.submitPermanentSave
import cn.welrolio.lingsi.core.network.textContent
import cn.welrolio.lingsi.core.ui.ErrorDialog
import cn.welrolio.lingsi.core.ui.ConfirmDialog
import cn.welrolio.lingsi.core.ui.FullScreenDialog
import cn.welrolio.lingsi.core.ui.SubScreen

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

/**
 * Shown in the permanent-save dialog and copied by its copy button through c.toast.copy.
 */
private const val OWNER_WECHAT = "13900000000"

/** 短链访问统计：地区 / 浏览器 / 系统 / 设备分布 + 最近访问 */
@Composable
fun ShortLinkStatsScreen(shortId: String, nav: NavController) {
    val c = LocalContainer.current
    var stats by remember { mutableStateOf<ShortLinkStats?>(null) }
    var error by remember { mutableStateOf<String?>(null) }

    // Keyed on Unit, so the fetch runs once per entry into composition and does not run again if
    // shortId changes while the screen stays composed.
    LaunchedEffect(Unit) {
        try {
            stats = c.api.shortLinkStats(shortId)
        } catch (e: Throwable) {
            error = e.message ?: "加载失败"
        }
    }

    SubScreen("访问统计", onBack = { nav.popBackStack() }) {
        val s = stats
        // While stats is null, the spinner shows only if no error is set. The early return skips
        // the list, so after a failed load is dismissed the body stays empty.
        if (s == null) {
            if (error == null) CircularProgressIndicator(Modifier.padding(24.dp))
            return@SubScreen
        }
        LazyColumn(Modifier.fillMaxSize()) {
            item { ShortLinkStatsHeader(s) }

            // Each dimension is listed only when it has rows and is capped at its first ten, so 14
            // provinces render as 10 rows.
            listOf("地区" to s.provinces, "浏览器" to s.browsers, "操作系统" to s.systems, "设备类型" to s.devices)
                .forEach { (title, rows) ->
                    if (rows.isNotEmpty()) {
                        item { RankSectionTitle(title) }
                        items(rows.take(10)) { row -> RankRow(row) }
                    }
                }

            item { ShortLinkStatsFooter() }

            // items over an empty list adds nothing, so the empty hint and the recent rows never
            // appear together.
            if (s.recent.isEmpty()) {
                item { RecentEmptyHint() }
            }
            items(s.recent) { row -> RecentRow(row) }
        }
    }
    // Placed outside SubScreen so a load failure is shown even though the body returned early.
    ErrorDialog(error, { error = null })
}

@Composable
fun PermanentSaveDialog(
    record: UploadRecord,
    onDismiss: () -> Unit,
    onSubmitted: (PermanentSaveSummary) -> Unit,
) {
    val c = LocalContainer.current
    val scope = rememberCoroutineScope()
    var quota by remember { mutableStateOf<PermanentSaveQuota?>(null) }
    var existing by remember { mutableStateOf<PermanentSaveRequest?>(null) }
    var reason by remember { mutableStateOf("") }
    var saving by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // A record that already carries a permanentSave summary is read-only, as is one not allowed to
    // apply.
    val editable = record.permanentSave == null && record.canApplyForPermanentSave
    // Until the quota loads, the null falls back to 1 so submit is not blocked; remaining 0 gives
    // true. exhausted is only true for editable records.
    val exhausted = editable && (quota?.remaining ?: 1) <= 0

    LaunchedEffect(Unit) {
        // coroutineScope keeps the effect waiting until the work started by loadPermanentSaveState
        // finishes; the three lambdas write its results back into this dialog's state.
        coroutineScope {
            loadPermanentSaveState(record, c, { quota = it }, { existing = it }, { error = it })
        }
    }

    FullScreenDialog(
        title = "申请永久保存",
        onDismiss = onDismiss,
        dismissEnabled = !saving,
        actions = {
            if (editable) {
                // Submit needs a non-blank reason, remaining quota and no save in flight. saving
                // turns true before the launch, which blocks repeat taps and dismissal; the helper
                // gets a setter to reset it.
                TextButton(
                    enabled = !saving && !exhausted && reason.isNotBlank(),
                    onClick = {
                        saving = true
                        scope.launch {
                            submitPermanentSave(
                                c, record, reason,
                                onSubmitted, onDismiss, { error = it }, { saving = it },
                            )
                        }
                    },
                ) {
                    // Receives saving so the label can reflect an in-flight submission.
                    SubmitLabel(saving)
                }
            }
        },
    ) {
        Column(
            Modifier.verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Text("文件：${record.fileName}")
            record.storage?.let {
                Text("当前保存期限：${it.label}")
            }
            // 状态卡片：展示申请状态与审核原因
            (existing?.summary ?: record.permanentSave)?.let { summary ->
                Text(
                    "申请状态：${summary.statusLabel}",
                    color = if (summary.isProblem) Color(0xFFFF9500)
                    else MaterialTheme.colorScheme.primary,
                )
                // Empty reasons are skipped, this one key is replaced with a fixed message, and
                // any other reason is shown as is.
                summary.reviewReason?.takeIf { it.isNotEmpty() }?.let {
                    Text(
                        if (it == "permanentSave.deleted") "文件已删除" else it,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                // Only the fetched request carries executionError, so nothing shows here before it
                // loads.
                existing?.executionError?.let {
                    Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
                }
            }
            // 申请额度
            quota?.let { q ->
                Text("累计申请 ${q.used} / ${q.limit} 次，剩余 ${q.remaining} 次")
                Text(
                    if (q.activeVip) "基础额度 ${q.baseLimit} 次，当前会员额外增加 ${q.vipBonus} 次。"
                    else "基础额度 ${q.baseLimit} 次，会员可按等级额外增加申请次数。",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
                // Shown together with the quota, and only when the record is editable and
                // remaining is zero or less.
                if (exhausted) {
                    Text("永久保存申请次数已用完。", color = Color(0xFFFF9500))
                }
            }
            // 申请编辑
            if (editable) {
                // Each change keeps only the first 500 characters, so pasting 600 characters
                // stores 500.
                OutlinedTextField(
                    value = reason,
                    onValueChange = { reason = it.take(500) },
                    modifier = Modifier.fillMaxWidth().heightIn(min = 120.dp),
                    label = { PermanentSaveReasonLabel() },
                    supportingText = { ReasonSupportingText(reason) },
                )
            } else {
                // Read-only records show the stored reason from the fetched request, or "-" when
                // it is missing or empty.
                Text(
                    "申请理由：${existing?.reason?.takeIf { it.isNotEmpty() } ?: "-"}",
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            Text(
                "申请每天晚上统一人工审核一次。审核通过并完成保存后，文件将永久保存，不会因原保存期限到期而失效。审核完成前，文件仍按原期限处理。",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
            // 微信信息
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    "提交后请添加站长微信：${OWNER_WECHAT}",
                    modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.bodySmall,
                )
                TextButton(onClick = { c.toast.copy(OWNER_WECHAT, "微信号已复制") }) {
                    CopyWechatLabel()
                }
            }
        }
    }
    ErrorDialog(error, { error = null })
}

/** 文本预览 / 编辑 */
@Composable
fun TextEditorDialog(record: UploadRecord, onDismiss: () -> Unit) {
    val c = LocalContainer.current
    val scope = rememberCoroutineScope()
    var original by remember { mutableStateOf<String?>(null) }
    var content by remember { mutableStateOf("") }
    var saving by remember { mutableStateOf(false) }
    var confirmDiscard by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // false until the text loads, so save stays disabled and closing needs no confirmation while
    // loading.
    val changed = original != null && content != original

    LaunchedEffect(Unit) {
        try {
            val loaded = c.api.textContent(record.id)
            original = loaded
            content = loaded
        } catch (e: Throwable) {
            error = e.message ?: "加载失败"
        }
    }

    // Used for every dismissal path; unsaved edits raise the confirmation instead of closing.
    val discard = { if (changed) confirmDiscard = true else onDismiss() }

    FullScreenDialog(
        title = record.fileName,
        onDismiss = discard,
        dismissEnabled = !saving,
        actions = {
            val bytes = content.toByteArray(Charsets.UTF_8).size
            Text(
                formatBytes(bytes.toLong()),
                style = MaterialTheme.typography.labelSmall,
            )
            TextButton(
                enabled = changed && !saving,
                onClick = {
                    // 保存上限 2 MB
                    if (content.toByteArray(Charsets.UTF_8).size > 2 * 1024 * 1024) {
                        // Bytes are counted as UTF-8, so a CJK character counts as 3; 2,097,153
                        // bytes is rejected. The check runs before saving is set, so a rejection
                        // leaves the editor usable.
                        error = "内容超过 2 MB，无法保存"
                        return@TextButton
                    }
                    saving = true
                    scope.launch {
                        // The first lambda copies content into original, which makes changed false
                        // after a successful save.
                        saveTextContent(
                            c, record, content,
                            { original = content }, onDismiss, { error = it }, { saving = it },
                        )
                    }
                },
            ) {
                // Receives saving so the label can reflect an in-flight save.
                SaveLabel(saving)
            }
        },
    ) {
        // The editor appears only after the text has loaded; a failed load leaves just the error
        // dialog.
        if (original == null) {
            if (error == null) CircularProgressIndicator(Modifier.padding(24.dp))
        } else {
            BasicTextField(
                value = content,
                onValueChange = { content = it },
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(12.dp),
                textStyle = TextStyle(
                    color = MaterialTheme.colorScheme.onSurface,
                    fontSize = 13.sp,
                    fontFamily = FontFamily.Monospace,
                ),
                cursorBrush = androidx.compose.ui.graphics.SolidColor(
                    MaterialTheme.colorScheme.primary,
                ),
            )
        }
    }
    // Confirming closes the editor and drops the edits; cancelling hides the prompt and keeps
    // editing.
    if (confirmDiscard) {
        ConfirmDialog(
            title = "放弃未保存的修改？",
            message = null,
            confirmText = "放弃修改",
            onConfirm = { onDismiss() },
            onDismiss = { confirmDiscard = false },
        )
    }
    // Covers load failures, the size rejection and whatever the save helper reports.
    ErrorDialog(error, { error = null })
}

/** 统计概览：总访问、独立 IP、今日访问。 */
@Composable
private fun ShortLinkStatsHeader(s: ShortLinkStats) {
    Row(Modifier.fillMaxWidth().padding(16.dp), horizontalArrangement = Arrangement.SpaceEvenly) {
        listOf("总访问" to s.totalPv, "独立 IP" to s.uniqueIpCount, "今日访问" to s.todayPv).forEach { (label, value) ->
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Text("$value", style = MaterialTheme.typography.headlineSmall, color = MaterialTheme.colorScheme.primary)
                Text(label, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
    }
}

@Composable
private fun RankSectionTitle(title: String) {
    Text(title, style = MaterialTheme.typography.titleSmall, modifier = Modifier.padding(start = 16.dp, end = 16.dp, top = 12.dp, bottom = 4.dp))
}

/** 分布中的一项：名称与次数。 */
@Composable
private fun RankRow(row: Pair<String, Int>) {
    Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp)) {
        Text(row.first.ifEmpty { "未知" }, modifier = Modifier.weight(1f))
        Text("${row.second} 次", color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

@Composable
private fun ShortLinkStatsFooter() {
    HorizontalDivider(Modifier.padding(top = 12.dp))
    RankSectionTitle("最近访问")
}

@Composable
private fun RecentEmptyHint() {
    Text("暂无访问记录", color = MaterialTheme.colorScheme.onSurfaceVariant, modifier = Modifier.padding(16.dp))
}

/** 一次访问：IP 与地区、时间、客户端、来源。 */
@Composable
private fun RecentRow(row: ShortLinkVisit) {
    Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp)) {
        Text(listOf(row.ip, row.location).filter { it.isNotEmpty() }.joinToString(" · "))
        Text(
            listOfNotNull(row.time?.let(DisplayFormat::dateTime), row.client.ifEmpty { null }, row.referer?.let { "来源 $it" }).joinToString(" · "),
            style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

/** 同时拉取申请额度与（已申请时）申请详情，结果与失败原因分别交回。 */
private fun CoroutineScope.loadPermanentSaveState(
    record: UploadRecord, c: AppContainer,
    setQuota: (PermanentSaveQuota?) -> Unit, setExisting: (PermanentSaveRequest?) -> Unit, setError: (String?) -> Unit,
) {
    launch { runCatching { c.api.permanentSaveQuota() }.onSuccess(setQuota).onFailure { setError(it.message) } }
    record.permanentSave?.let { p ->
        launch { runCatching { c.api.permanentSaveRequest(p.id) }.onSuccess(setExisting).onFailure { setError(it.message) } }
    }
}

/** 提交永久保存申请：成功后交回申请摘要并关闭，失败把原因交给 [setError]；两种结果都会结束提交状态。 */
private suspend fun submitPermanentSave(
    c: AppContainer, record: UploadRecord, reason: String,
    onSubmitted: (PermanentSaveSummary) -> Unit, onDismiss: () -> Unit, setError: (String?) -> Unit, setSaving: (Boolean) -> Unit,
) {
    runCatching { c.api.submitPermanentSave(record.id, reason.trim()) }
        .onSuccess { c.toast.show("申请已提交"); onSubmitted(it.summary); onDismiss() }
        .onFailure { setError(it.message) }
    setSaving(false)
}

@Composable
private fun SubmitLabel(saving: Boolean) {
    if (saving) CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp) else Text("提交申请")
}

@Composable
private fun PermanentSaveReasonLabel() = Text("申请理由")

@Composable
private fun ReasonSupportingText(reason: String) = Text("${reason.length}/500")

@Composable
private fun CopyWechatLabel() = Text("复制")

/** 保存文本：成功后记下已保存的内容、提示并关闭，失败把原因交给 [setError]；两种结果都会结束保存状态。 */
private suspend fun saveTextContent(
    c: AppContainer, record: UploadRecord, content: String,
    onSaved: () -> Unit, onDismiss: () -> Unit, setError: (String?) -> Unit, setSaving: (Boolean) -> Unit,
) {
    runCatching { c.api.saveTextContent(record.id, content) }
        .onSuccess { onSaved(); c.toast.show("已保存"); onDismiss() }
        .onFailure { setError(it.message) }
    setSaving(false)
}

@Composable
private fun SaveLabel(saving: Boolean) {
    if (saving) CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp) else Text("保存")
}
