/*
 * Fetches the sample access records for one hour and writes them into the shared state, paired
 * with that hour. Any exception from the call becomes an empty list, so the loading null is
 * replaced even when the request fails.
 */
package cn.welrolio.lingsi.feature.account

import androidx.compose.runtime.MutableState

import cn.welrolio.lingsi.AppContainer
import cn.welrolio.lingsi.core.model.AccessRecord
import cn.welrolio.lingsi.core.network.uploadSamples

internal class UsageSamplesLoader(
    private val hour: Int,
    private val container: AppContainer,
    private val samples: MutableState<Pair<Int, List<AccessRecord>?>?>,
) {
    suspend fun load() {
        samples.value =
            hour to
                runCatching { container.api.uploadSamples(hour) }
                    .getOrElse { emptyList() }
    }
}
