/*
 * Turns a Transformer export's progress into callbacks by sampling it in a loop that ends only
 * when the calling coroutine scope is cancelled.
 */
package cn.welrolio.lingsi.feature.tools

import androidx.annotation.OptIn
import androidx.media3.common.util.UnstableApi
import androidx.media3.transformer.ProgressHolder
import androidx.media3.transformer.Transformer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/**
 * Polls [Transformer.getProgress] every 300 ms while the scope is active.
 * Reports progress to [onProgress] as a 0..1 fraction.
 */
internal class ProgressPoller(
    private val transformer: Transformer,
    private val onProgress: (Float) -> Unit,
) {
    @OptIn(UnstableApi::class)
    suspend fun CoroutineScope.poll() {
        // One holder is reused, and each available sample overwrites it.
        val holder = ProgressHolder()
        while (isActive) {
            if (transformer.getProgress(holder) == Transformer.PROGRESS_STATE_AVAILABLE) {
                // Transformer reports progress as a percentage, so 42 becomes 0.42.
                onProgress(holder.progress / 100f)
            }
            // Suspending here also lets cancellation stop the loop between samples.
            delay(300)
        }
    }
}
