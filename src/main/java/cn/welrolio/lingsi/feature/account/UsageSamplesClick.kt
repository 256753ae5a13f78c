/*
 * Handles a tap on one hour. It first stores that hour paired with a null list, which marks the
 * hour as loading, and then starts the loader in the given scope, which later replaces the null
 * list with the result.
 */
package cn.welrolio.lingsi.feature.account

import androidx.compose.runtime.MutableState

import cn.welrolio.lingsi.AppContainer
import cn.welrolio.lingsi.core.model.AccessRecord

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class UsageSamplesClick(
    private val hour: Int,
    private val scope: CoroutineScope,
    private val samples: MutableState<Pair<Int, List<AccessRecord>?>?>,
    private val container: AppContainer,
) : () -> Unit {
    override fun invoke() {
        samples.value = hour to null
        scope.launch {
            UsageSamplesLoader(hour, container, samples).load()
        }
    }

}
