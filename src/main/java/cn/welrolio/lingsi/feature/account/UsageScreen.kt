package cn.welrolio.lingsi.feature.account

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ListItem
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
import cn.welrolio.lingsi.LocalContainer
import cn.welrolio.lingsi.core.model.AccessRecord
import cn.welrolio.lingsi.core.model.DisplayFormat
import cn.welrolio.lingsi.core.model.OnlineDeviceList
import cn.welrolio.lingsi.core.model.StorageStat
import cn.welrolio.lingsi.core.model.TrafficStat
import cn.welrolio.lingsi.core.model.UploadUsage
import cn.welrolio.lingsi.core.ui.ErrorDialog
import cn.welrolio.lingsi.core.ui.SubScreen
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
    val c = LocalContainer.current
    val scope = rememberCoroutineScope()

    var storage by remember { mutableStateOf<StorageStat?>(null) }
    var usage by remember { mutableStateOf<UploadUsage?>(null) }
    var traffic by remember { mutableStateOf<TrafficStat?>(null) }
    var accesses by remember { mutableStateOf<List<AccessRecord>?>(null) }
    var devices by remember { mutableStateOf<OnlineDeviceList?>(null) }
    /** 时段上传样本弹窗：非空 = 当前打开，值为 (小时, 记录)；记录为 null 表示加载中。 */
    var samples by remember { mutableStateOf<Pair<Int, List<AccessRecord>?>?>(null) }
    var showClear by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    // All five loads run at once inside coroutineScope, so the first failure cancels the rest and
    // is rethrown. Results are assigned in await order, so blocks whose awaits came before the
    // failure keep their new values and the later ones keep their old values.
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

    // The Unit key runs this once each time the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { load() }

    SubScreen(
        title = "使用情况",
        onBack = { nav.popBackStack() },
    ) {
        LazyColumn(modifier = Modifier.fillMaxWidth()) {
            item { UsageHeader() }
            item { storage?.let { StorageCard(it) { showClear = true } } }

            item { UploadHeader() }
            item { usage?.let { UploadCard(it) } }
            // 时段上传样本：列出有上传的小时（新的在前），点行看该小时具体哪些文件。
            usage?.hourly?.let { hs ->
                items(hs.filter { it.second > 0 }.reversed()) { (h, _) ->
                    ListItem(
                        headlineContent = { Text("%02d:00".format(h)) },
                        trailingContent = { Text("查看") },
                        modifier = Modifier.clickable {
                            // The dialog opens straight away with null records so it shows the
                            // loading text. A failed fetch becomes an empty list, which shows as
                            // "no samples" rather than an error.
                            samples = h to null
                            scope.launch {
                                val list =
                                    try {
                                        c.usageData.listAccesses(h)
                                    } catch (e: Exception) {
                                        emptyList()
                                    }
                                samples = h to list
                            }
                        },
                    )
                }
            }

            item { TrafficHeader() }
            item { traffic?.let { TrafficCard(it) } }
            // The detail rows appear only when traffic is enabled. The peak row also needs
            // peakBytes above zero.
            traffic?.takeIf { it.enabled }?.let { t ->
                item { TrafficDetail(t) }
                item { TrafficSummary(t) }
                if (t.peakBytes > 0) item { PeakRow(t) }
            }

            item { AccessHeader() }
            val list = accesses
            // Null means still loading. An empty list shows the note, and items() then adds no
            // rows.
            if (list == null) item { AccessLoading() } else {
                if (list.isEmpty()) item { AccessEmptyNote() }
                items(list) { AccessRow(it) }
            }

            item { DeviceHeader() }
            val dl = devices
            if (dl == null) item { DeviceLoading() } else {
                item { DeviceSummary(dl) }
                // Device ids must be unique within the list, because LazyColumn throws on
                // duplicate keys.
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
        // This state is remembered inside the if, so it is dropped when the dialog closes.
        // Reopening the dialog starts with an empty field.
        var typed by remember { mutableStateOf("") }
        AlertDialog(
            onDismissRequest = { showClear = false },
            confirmButton = {
                TextButton(
                    enabled = typed == CLEAR_PHRASE,
                    onClick = {
                        showClear = false
                        scope.launch {
                            error =
                                try {
                                    c.usageData.clearStorage()
                                    load()
                                    // Setting null on success also clears any earlier error
                                    // message.
                                    null
                                } catch (e: Exception) {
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

@Composable
private fun AccessRow(record: AccessRecord) {
    // 一条记录 = 文件名（单行）+ 客户端 IP 与时间（下行）。
    ListItem(
        headlineContent = { Text(record.fileName, maxLines = 1) },
        supportingContent = { Text(listOfNotNull(record.clientIp, record.time?.let(DisplayFormat::dateTime)).joinToString("  ")) },
    )
}
