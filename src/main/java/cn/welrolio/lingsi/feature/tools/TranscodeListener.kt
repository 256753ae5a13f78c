/*
 * Lets a coroutine await a Transformer export by completing the shared deferred on success and
 * failing it with the export exception on error.
 */
package cn.welrolio.lingsi.feature.tools

import androidx.annotation.OptIn
import androidx.media3.common.util.UnstableApi
import androidx.media3.transformer.Composition
import androidx.media3.transformer.ExportException
import androidx.media3.transformer.ExportResult
import androidx.media3.transformer.Transformer
import kotlinx.coroutines.CompletableDeferred

class TranscodeListener(
    private val done: CompletableDeferred<Unit>,
) : Transformer.Listener {
    @OptIn(UnstableApi::class)
    override fun onCompleted(composition: Composition, exportResult: ExportResult) {
        // Only the first completion counts, and later calls leave the deferred unchanged.
        done.complete(Unit)
    }

    @OptIn(UnstableApi::class)
    override fun onError(
        composition: Composition,
        exportResult: ExportResult,
        exportException: ExportException,
    ) {
        // Any await on the deferred then throws this exception.
        done.completeExceptionally(exportException)
    }
}
