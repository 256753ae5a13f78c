/*
 * Merges four flows into one presence value and sends a heartbeat right away, then again after
 * every interval while that value is active. When it turns inactive after being active, it sends
 * one offline notice. collectLatest cancels the running loop on each new distinct value, so an
 * account switch restarts the loop without an offline notice in between.
 */
package cn.welrolio.lingsi.session

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged

/**
 * 在线状态心跳器：把"响应式采集 + 间隔发送"的编排封装起来；发送为注入的挂起函数。
 *
 * 仅在 前台/上传 **且** 已同意心跳 时活跃，立即发一次，随后每 [intervalMillis] 续期；
 * 账号变化会重新开始一轮心跳。一旦条件不满足，发一次离线（offline=true）通知。
 * 已同意遥测、但既不在前台也未上传的空闲状态不发任何请求；
 * 心跳/离线本身静默失败，不影响用户操作。
 */
class HeartbeatReporter(
    private val scope: CoroutineScope,
    private val intervalMillis: Long = INTERVAL_MILLIS,
    private val send: suspend (offline: Boolean) -> Unit,
) {
    fun start(
        foreground: Flow<Boolean>,
        uploading: Flow<Boolean>,
        consented: Flow<Boolean>,
        account: Flow<String?>,
    ): Job =
        scope.launch {
            var wasActive = false
            // Nothing is emitted until all four flows have emitted once; distinctUntilChanged
            // drops repeats so an unchanged presence does not restart the loop.
            combine(foreground, uploading, consented, account) { fg, up, con, acc ->
                Presence(con && (fg || up), acc)
            }
                .distinctUntilChanged()
                .collectLatest { presence ->
                    if (presence.active) {
                        wasActive = true
                        // The loop ends only when it is cancelled: by a new presence value or by
                        // cancelling the returned job.
                        while (isActive) {
                            sendQuietly(offline = false)
                            delay(intervalMillis)
                        }
                    } else if (wasActive) {
                        wasActive = false
                        sendQuietly(offline = true)
                    }
                }
        }

    private suspend fun sendQuietly(offline: Boolean) {
        try {
            send(offline)
        } catch (e: CancellationException) {
            // Rethrown so cancellation still stops the loop instead of being swallowed as a send
            // failure.
            throw e
        } catch (_: Exception) {
            // 心跳是尽力而为的信号，静默失败
        }
    }

    companion object {
        const val INTERVAL_MILLIS = 30_000L
    }

    /** 合并后的在线状态：是否活跃及当前账号。 */
    private data class Presence(val active: Boolean, val account: String?)
}
