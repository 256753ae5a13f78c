/*
 * Shows an account's usage page with storage, today's uploads, 30-day traffic, recent accesses and
 * online devices, each held in its own nullable state. load() starts every fetch concurrently and
 * then writes the results into state, so a null value means either not loaded yet or failed. Two
 * dialogs are driven by state: an hourly upload-sample viewer opened from the hour rows, and a
 * clear-everything confirmation. After a successful clear, load() runs again to refresh the page.
 * A failed clear puts its message into the single error string that ErrorDialog shows.
 */
package cn.welrolio.lingsi.feature.account

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.ListItem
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
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import cn.welrolio.lingsi.AppContainer
import cn.welrolio.lingsi.LocalContainer
import cn.welrolio.lingsi.core.model.AccessRecord
import cn.welrolio.lingsi.core.model.DisplayFormat
import cn.welrolio.lingsi.core.model.OnlineDevice
import cn.welrolio.lingsi.core.model.OnlineDeviceList
import cn.welrolio.lingsi.core.model.StorageStat
import cn.welrolio.lingsi.core.model.TrafficStat
import cn.welrolio.lingsi.core.model.UploadUsage
import cn.welrolio.lingsi.core.model.formatBytes
import cn.welrolio.lingsi.core.network.clearAllFiles
import cn.welrolio.lingsi.core.network.onlineDevices
import cn.welrolio.lingsi.core.network.recentAccesses
import cn.welrolio.lingsi.core.network.storageStat
import cn.welrolio.lingsi.core.network.trafficStat
import cn.welrolio.lingsi.core.ui.BarChart
import cn.welrolio.lingsi.core.ui.ErrorDialog
import cn.welrolio.lingsi.core.ui.LabeledRow
import cn.welrolio.lingsi.core.ui.SubScreen
import cn.welrolio.lingsi.core.ui.TagLabel
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

/** 清空网盘时需精确输入的口令。 */
private const val CLEAR_PHRASE = "确认清空"

/**
 * 使用情况：存储、上传、流量、访问记录与在线设备五块，五块并行加载；
 * 另可点时段行查看上传样本，或输入口令清空网盘。
 */
@Composable
fun UsageScreen(nav: NavController) {
    // The container's api serves the clear action and the load helpers below.
    val c = LocalContainer.current
    // Scope tied to this composition; the clear action and the hour-row click handlers launch work
    // in it.
    val scope = rememberCoroutineScope()

    // Stays null until the first load returns; a failed load also writes null, which hides the
    // card.
    var storage by remember { mutableStateOf<StorageStat?>(null) }
    var usage by remember { mutableStateOf<UploadUsage?>(null) }
    var traffic by remember { mutableStateOf<TrafficStat?>(null) }
    var accesses by remember { mutableStateOf<List<AccessRecord>?>(null) }
    var devices by remember { mutableStateOf<OnlineDeviceList?>(null) }
    /** 时段上传样本弹窗：非空 = 当前打开，值为 (小时, 记录)；记录为 null 表示加载中。 */
    val samplesState = remember { mutableStateOf<Pair<Int, List<AccessRecord>?>?>(null) }
    // Delegate for reading and closing the dialog; the hour rows are given samplesState itself,
    // not its current value.
    var samples by samplesState
    var showClear by remember { mutableStateOf(false) }
    // Non-null means ErrorDialog is shown; its dismiss callback sets this back to null.
    var error by remember { mutableStateOf<String?>(null) }

    // All five requests start before any await, so the total wait is about the slowest request,
    // not the sum. Results are assigned in a fixed order, so a slow storage request also delays
    // assigning the blocks after it, even if they have finished. coroutineScope returns only after
    // every child ends.
    suspend fun load() {
        coroutineScope {
            val s = async { loadStorage(c) }
            val u = async { loadUsage(c) }
            val t = async { loadTraffic(c) }
            val a = async { loadAccesses(c) }
            val d = async { loadDevices(c) }
            storage = s.await()
            usage = u.await()
            traffic = t.await()
            accesses = a.await()
            devices = d.await()
        }
    }

    // The Unit key runs this once when the screen enters composition, not on recomposition; later
    // reloads come only from the clear action.
    LaunchedEffect(Unit) { load() }

    SubScreen(
        title = "使用情况",
        onBack = { nav.popBackStack() },
    ) {
        LazyColumn(modifier = Modifier.fillMaxWidth()) {
            item { UsageHeader() }
            // The card is left out while storage is null; its clear button only sets showClear.
            item { storage?.let { StorageCard(it) { showClear = true } } }

            item { UploadHeader() }
            // Hour rows follow this card: with hourly [(8,0),(9,3),(10,1)], the rows are 10:00
            // then 09:00, and 08:00 is dropped for having zero uploads.
            item { usage?.let { UploadCard(it) } }
            // 时段上传样本：列出有上传的小时（新的在前），点行看该小时具体哪些文件。
            usage?.hourly?.let { hs ->
                items(hs.filter { it.second > 0 }.reversed()) { (h, _) ->
                    ListItem(
                        headlineContent = { Text("%02d:00".format(h)) },
                        trailingContent = { Text("查看") },
                        modifier = Modifier.clickable(onClick = UsageSamplesClick(h, scope, samplesState, c)),
                    )
                }
            }

            item { TrafficHeader() }
            item { traffic?.let { TrafficCard(it) } }
            // Chart, today's summary and peak rows appear only when traffic is loaded and enabled;
            // a disabled stat shows only the note from TrafficCard.
            traffic?.takeIf { it.enabled }?.let { t ->
                item { TrafficDetail(t) }
                item { TrafficSummary(t) }
                // A peakBytes of 0 or less means there is no peak row.
                if (t.peakBytes > 0) item { PeakRow(t) }
            }

            item { AccessHeader() }
            val list = accesses
            // A null list shows loading; an empty list shows a note and no rows; otherwise each
            // record gets one AccessRow.
            if (list == null) item { AccessLoading() } else {
                if (list.isEmpty()) item { AccessEmptyNote() }
                items(list) { AccessRow(it) }
            }

            item { DeviceHeader() }
            val dl = devices
            if (dl == null) item { DeviceLoading() } else {
                item { DeviceSummary(dl) }
                // Device ids serve as item keys, so they must be unique within this list, as
                // Compose lazy lists require distinct keys.
                items(dl.devices, key = { it.id }) { d -> OnlineDeviceRow(d) }
            }

            item { FooterNote() }
        }
    }

    // 时段上传样本弹窗
    samples
        ?.let { (h, recs) ->
            AlertDialog(
                onDismissRequest = { samples = null },
                confirmButton = { TextButton(onClick = { samples = null }) { CloseLabel() } },
                title = { Text("%02d:00 上传样本".format(h)) },
                text = {
                    when {
                        // Null records mean the dialog is open but that hour's samples have not
                        // arrived yet.
                        recs == null -> Text("加载中…")
                        recs.isEmpty() -> Text("该时段没有样本")
                        else ->
                            // 弹窗正文内的文件明细列表
                            LazyColumn { items(recs) { r -> AccessRow(r) } }
                    }
                },
            )
        }

    // 清空网盘：须输入「确认清空」口令才能确认。
    if (showClear) {
        // Remembered inside the if block, so closing the dialog discards the text and the next
        // opening starts empty.
        var typed by remember { mutableStateOf("") }
        // Confirm stays disabled until typed equals CLEAR_PHRASE exactly; nothing is trimmed, so a
        // trailing space keeps it off.
        AlertDialog(
            onDismissRequest = { showClear = false },
            confirmButton = {
                TextButton(
                    enabled = typed == CLEAR_PHRASE,
                    onClick = {
                        showClear = false
                        scope.launch {
                            // The dialog is already closed when this runs. On success this assigns
                            // null, which also clears any earlier error; on failure it stores the
                            // message.
                            error =
                                try {
                                    c.api.clearAllFiles()
                                    // Runs only if clearAllFiles did not throw; it refetches all
                                    // five blocks so the cards reflect the emptied account.
                                    load()
                                    null
                                } catch (e: Exception) {
                                    // When the exception has no message, userMessage falls back to
                                    // fixed text.
                                    userMessage(e)
                                }
                        }
                    },
                ) { ClearLabel() }
            },
            dismissButton = { TextButton(onClick = { showClear = false }) { CancelLabel() } },
            title = { ClearDialogTitle() },
            text = {
                Column {
                    Text("将永久删除账号下的所有文件且无法恢复。请输入“确认清空”继续。")
                    OutlinedTextField(value = typed, onValueChange = { typed = it }, modifier = Modifier.padding(top = 8.dp), singleLine = true)
                }
            },
        )
    }

    ErrorDialog(error, { error = null })
}

/**
 * The second line joins the IP and the formatted time with two spaces and leaves out whichever is
 * null; if both are null, the line is empty.
 */
@Composable
private fun AccessRow(record: AccessRecord) {
    // 一条记录 = 文件名（单行）+ 客户端 IP 与时间（下行）。
    ListItem(
        headlineContent = { Text(record.fileName, maxLines = 1) },
        supportingContent = { Text(listOfNotNull(record.clientIp, record.time?.let(DisplayFormat::dateTime)).joinToString("  ")) },
    )
}

// 五块数据的加载：失败时为 null（存储等卡片不显示，访问记录与设备保持“加载中”）。

private suspend fun loadStorage(c: AppContainer): StorageStat? = runCatching { c.api.storageStat() }.getOrNull()

/**
 * The fixed 30-day window matches the "近 30 天" section header.
 */
private suspend fun loadTraffic(c: AppContainer): TrafficStat? = runCatching { c.api.trafficStat(days = 30) }.getOrNull()

private suspend fun loadAccesses(c: AppContainer): List<AccessRecord>? = runCatching { c.api.recentAccesses() }.getOrNull()

private suspend fun loadDevices(c: AppContainer): OnlineDeviceList? = runCatching { c.api.onlineDevices() }.getOrNull()

/** 清空网盘失败时显示的文字：服务端的说明，没有时用固定文案。 */
private fun userMessage(e: Exception): String = e.message ?: "清空失败，请稍后重试"

/**
 * Shared small, muted text used for notes, loading and empty states.
 */
@Composable
private fun Note(text: String) {
    Text(
        text,
        modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}

@Composable private fun UsageHeader() = sectionHeader("存储空间")

@Composable
private fun StorageCard(stat: StorageStat, onClear: () -> Unit) {
    Column(Modifier.padding(horizontal = 16.dp)) {
        Text(storageText(stat))
        // The bar appears only when usagePercent is present; the value is divided by 100 and
        // clamped to 0..1, so 120 fills the bar and a negative value shows it empty.
        stat.usagePercent?.let { p ->
            LinearProgressIndicator(
                progress = { (p / 100).toFloat().coerceIn(0f, 1f) },
                modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
            )
        }
        if (stat.overQuota) Text("存储空间已用完", color = MaterialTheme.colorScheme.error)
        TextButton(onClick = onClear) { Text("清空网盘", color = MaterialTheme.colorScheme.error) }
    }
}

@Composable private fun UploadHeader() = sectionHeader("今日上传")

@Composable private fun TrafficHeader() = sectionHeader("近 30 天流量")

@Composable
private fun TrafficCard(t: TrafficStat) {
    // A disabled stat shows a note instead of totals.
    if (t.enabled) LabeledRow("合计", "${formatBytes(t.totalBytes)} · ${t.totalRequests} 次请求")
    else Note("流量统计未开启")
}

/** 每天一根柱子，按日期先后排列。 */
@Composable
private fun TrafficDetail(t: TrafficStat) {
    // One bar per entry of days, with bytes converted to Float.
    BarChart(
        values = t.days.map { it.bytes.toFloat() },
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp).height(120.dp),
    )
}

@Composable
private fun TrafficSummary(t: TrafficStat) {
    LabeledRow("今日", "${formatBytes(t.todayBytes)} · ${t.todayRequests} 次请求")
}

@Composable
private fun PeakRow(t: TrafficStat) {
    // A null peakDate is dropped, leaving only the formatted size; otherwise the row reads date ·
    // size.
    LabeledRow("单日峰值", listOfNotNull(t.peakDate, formatBytes(t.peakBytes)).joinToString(" · "))
}

@Composable private fun AccessHeader() = sectionHeader("最近访问")

@Composable private fun AccessLoading() = Note("加载中…")

@Composable private fun AccessEmptyNote() = Note("暂无访问记录")

@Composable private fun DeviceHeader() = sectionHeader("在线设备")

@Composable private fun DeviceLoading() = Note("加载中…")

@Composable
private fun DeviceSummary(dl: OnlineDeviceList) {
    // The limit is shown only if it is present and limitApplies is true: 3 online with limit 5
    // reads "3 / 5 台", otherwise "3 台".
    val limit = dl.limit?.takeIf { dl.limitApplies }
    LabeledRow("当前在线", if (limit != null) "${dl.onlineCount} / $limit 台" else "${dl.onlineCount} 台")
}

@Composable
private fun OnlineDeviceRow(d: OnlineDevice) {
    // A null lastSeen leaves out the supporting line; the current device gets a 本机 tag on the
    // right.
    ListItem(
        headlineContent = { Text(d.description) },
        supportingContent = d.lastSeen?.let { { Text("最近活跃 " + DisplayFormat.dateTime(it)) } },
        trailingContent = if (d.current) { { TagLabel("本机", MaterialTheme.colorScheme.primary) } } else null,
    )
}

@Composable private fun FooterNote() = Note("统计数据可能有几分钟延迟，仅供参考。")

@Composable private fun CloseLabel() = Text("关闭")

@Composable private fun ClearLabel() = Text("清空")

@Composable private fun CancelLabel() = Text("取消")

@Composable private fun ClearDialogTitle() = Text("清空网盘")
