/*
 * Runs a queue of file and URL uploads through an UploadService with at most MAX_CONCURRENT
 * running at once, publishing each item's status through a StateFlow list. Enqueue and retry calls
 * add or reset items and call pump, which starts Waiting items in list order. Each finished
 * coroutine records its outcome and calls pump again. When nothing is Waiting or Uploading,
 * finishBatch reports the successful links gathered since the last report. The jobs map and
 * batchRecords are shared between these calls and the upload coroutines.
 */
package cn.welrolio.lingsi.feature.upload

import cn.welrolio.lingsi.core.links.LinkFormat
import cn.welrolio.lingsi.core.links.LinkFormatter
import cn.welrolio.lingsi.core.model.UploadRecord
import cn.welrolio.lingsi.core.network.ApiException
import cn.welrolio.lingsi.core.network.UploadService
import cn.welrolio.lingsi.core.storage.AppSettings
import cn.welrolio.lingsi.core.ui.ToastCenter
import java.io.File
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Upload queue manager.
 * Tracks item state machine Waiting → Uploading(progress) → Done/Failed, manages concurrency
 * (up to [MAX_CONCURRENT] concurrent uploads), supporting cancel/retry.
 * After a batch completes, optionally copies the links of all successful uploads to the clipboard.
 */
class UploadQueue(
    private val service: UploadService,
    private val settings: AppSettings,
    private val toast: ToastCenter,
    private val scope: CoroutineScope,
) {
    /**
     * One queued upload. It is immutable, so every status change replaces the item in the list
     * with a copy; the id stays the same across retries.
     */
    data class Item(
        val id: String = UUID.randomUUID().toString(),
        val fileName: String,
        val source: UploadService.Source,
        val directory: String,
        val randomPath: Boolean,
        val traceId: String = UploadService.newTraceId(),
        val status: Status = Status.Waiting,
    ) {
        /**
         * Waiting counts as active, so items not yet started still keep the queue busy and are
         * skipped by clearFinished.
         */
        val isActive: Boolean get() = status is Status.Waiting || status is Status.Uploading

        /** Finished, with success or failure. */
        val done: Boolean get() = !isActive

        /** Failure message; null unless failed. */
        val error: String? get() = (status as? Status.Failed)?.message

        /** Staging file for file uploads; null for URL tasks. Cleanup path: [UploadStaging.discard]. */
        val stagedFile: File? get() = (source as? UploadService.Source.FileSource)?.file
    }

    /**
     * Waiting is the only state that pump starts; only Failed is accepted by retry.
     */
    sealed interface Status {
        data object Waiting : Status
        data class Uploading(val progress: Float) : Status
        data class Done(val record: UploadRecord) : Status
        data class Failed(val message: String) : Status
    }

    /**
     * The list order is insertion order, which pump uses as FIFO order.
     */
    private val _items = MutableStateFlow<List<Item>>(emptyList())
    val items: StateFlow<List<Item>> = _items.asStateFlow()

    /** Increments per successful upload. */
    private val _completedCount = MutableStateFlow(0)
    val completedCount: StateFlow<Int> = _completedCount.asStateFlow()

    /**
     * Messages of uploads rejected by the device limit. A buffered SharedFlow: emission never
     * blocks the upload coroutines.
     */
    private val _deviceLimitHits = MutableSharedFlow<String>(extraBufferCapacity = 1)
    val deviceLimitHits: SharedFlow<String> = _deviceLimitHits

    /**
     * False when every item is Done or Failed, and also for an empty list.
     */
    val isBusy: Boolean get() = _items.value.any { it.isActive }

    /**
     * Holds only running uploads keyed by item id; each coroutine removes its own entry when the
     * upload returns or throws.
     */
    private val jobs = mutableMapOf<String, Job>()
    /**
     * Collects successful records until the queue goes idle; finishBatch then reports and clears
     * them.
     */
    private val batchRecords = mutableListOf<UploadRecord>()

    /** Enqueue staged local files. */
    fun enqueue(files: List<StagedFile>, directory: String, randomPath: Boolean) {
        if (files.isEmpty()) return
        _items.update { list ->
            list + files.map {
                Item(
                    fileName = it.fileName,
                    source = UploadService.Source.FileSource(it.file),
                    directory = directory,
                    randomPath = randomPath,
                )
            }
        }
        pump()
    }

    /** Enqueue URLs for server-side fetch upload. */
    fun enqueueRemote(urls: List<String>, directory: String, randomPath: Boolean, fetchMode: UploadService.FetchMode) {
        if (urls.isEmpty()) return
        _items.update { list ->
            list + urls.map { u ->
                val name = u.substringBefore('?').substringAfterLast('/').ifEmpty { "remote" }
                Item(
                    fileName = name,
                    source = UploadService.Source.Remote(u, fetchMode),
                    directory = directory,
                    randomPath = randomPath,
                )
            }
        }
        pump()
    }

    fun cancel(id: String) {
        jobs[id]?.cancel()
        // A Waiting item has no job, so it is marked failed here. An Uploading item keeps its
        // status; its coroutine catches the cancellation and sets the failure itself.
        setStatus(id) { if (it is Status.Waiting) Status.Failed("已取消") else it }
    }

    fun retry(id: String) {
        _items.update { list ->
            list.map {
                // Items in any other state are left unchanged, so retrying a running or finished
                // item does nothing.
                if (it.id == id && it.status is Status.Failed) {
                    // Retried upload gets a new trace id
                    it.copy(traceId = UploadService.newTraceId(), status = Status.Waiting)
                } else it
            }
        }
        pump()
    }

    fun retryFailed() {
        // The filter works on a snapshot; each retry call resets one item and runs pump again.
        _items.value.filter { it.status is Status.Failed }.forEach { retry(it.id) }
    }

    fun remove(id: String) {
        jobs.remove(id)?.cancel()
        // The item is looked up before it is removed from the list, because its staging file is
        // reached through the item.
        _items.value.firstOrNull { it.id == id }?.stagedFile?.let { UploadStaging.discard(it) }
        _items.update { list -> list.filterNot { it.id == id } }
    }

    fun clearFinished() {
        _items.value.filterNot { it.isActive }.forEach { it.stagedFile?.let { f -> UploadStaging.discard(f) } }
        _items.update { list -> list.filter { it.isActive } }
    }

    /**
     * An id not in the list leaves the list unchanged, for example when a cancelled coroutine
     * reports after remove.
     */
    private fun setStatus(id: String, transform: (Status) -> Status) {
        _items.update { list ->
            list.map { if (it.id == id) it.copy(status = transform(it.status)) else it }
        }
    }

    private fun pump() {
        // With 1 item Uploading and a limit of 3, slots is 2, so at most two Waiting items start
        // in this pass.
        val running = _items.value.count { it.status is Status.Uploading }
        var slots = MAX_CONCURRENT - running
        // Process items in FIFO order (_items order is insertion order)
        for (item in _items.value) {
            if (slots <= 0) break
            if (item.status == Status.Waiting) {
                start(item)
                slots--
            }
        }
        // Called on every pump, so the report happens as soon as the last active item finishes.
        if (!isBusy) finishBatch()
    }

    private fun start(item: Item) {
        // The status is set before launch so that a pump running in the meantime counts this item
        // as Uploading.
        setStatus(item.id) { Status.Uploading(0f) }
        jobs[item.id] = scope.launch {
            val result = runCatching {
                // Starting from 0, a report of 0.005 is dropped and 0.012 is written; any report
                // of 0.99 or more is always written.
                service.upload(item.source, item.fileName, item.directory, item.randomPath, item.traceId) { p ->
                    // Throttle: only write to StateFlow every 1% change to avoid frequent recomposition
                    setStatus(item.id) { cur ->
                        if (cur is Status.Uploading && (p - cur.progress >= 0.01f || p >= 0.99f))
                            Status.Uploading(p) else cur
                    }
                }
            }
            jobs.remove(item.id)
            result.onSuccess { record ->
                setStatus(item.id) { Status.Done(record) }
                // Success path: discard the staging file
                item.stagedFile?.let { UploadStaging.discard(it) }
                batchRecords.add(record)
                _completedCount.update { it + 1 }
            }.onFailure { e ->
                val msg = if (e is CancellationException) "已取消"
                else e.message ?: "上传失败"
                setStatus(item.id) { Status.Failed(msg) }
                // Report device-limit rejections separately from the batch summary
                if (e is ApiException.DeviceLimit) {
                    _deviceLimitHits.tryEmit(msg)
                }
            }
            // Each finished upload frees a slot, so this starts the next Waiting item or, when
            // none are left, leads to finishBatch.
            pump()
        }
    }

    private fun finishBatch() {
        // A batch with no successes shows no toast, even if items failed.
        if (batchRecords.isEmpty()) return
        val records = batchRecords.toList()
        batchRecords.clear()
        // This counts every Failed item still in the list, including failures from earlier batches
        // that were not cleared.
        val failed = _items.value.count { it.status is Status.Failed }
        if (settings.autoCopyAfterUpload.value) {
            val format: LinkFormat = settings.copyFormat
            val text = records.joinToString("\n") { LinkFormatter.format(format, it.url, it.fileName) }
            val succ = records.size
            if (failed > 0) {
                toast.copy(text, "成功 $succ 个，失败 $failed 个，链接已复制")
            } else {
                toast.copy(text, "上传完成，${succ} 条链接已复制")
            }
        } else {
            toast.show(
                if (failed > 0) "成功 ${records.size} 个，失败 $failed 个" else "上传完成"
            )
        }
    }

    private companion object {
        /** Maximum number of concurrent uploads. */
        const val MAX_CONCURRENT = 3
    }
}
