/*
 * Runs one card activation against the API with the entered card fields, then updates the screen's
 * shared states and finishes by clearing the activating flag.
 */
package cn.welrolio.lingsi.feature.vip

import androidx.compose.runtime.MutableState
import cn.welrolio.lingsi.AppContainer
import cn.welrolio.lingsi.core.network.VipOrder
import cn.welrolio.lingsi.core.network.activateCard
import cn.welrolio.lingsi.core.network.orderHistory

/** 激活卡密，成功后刷新会员状态与订单列表。 */
suspend fun runCardActivation(
    container: AppContainer,
    cardNoState: MutableState<String>,
    cardPassState: MutableState<String>,
    ordersState: MutableState<List<VipOrder>?>,
    errorState: MutableState<String?>,
    activatingState: MutableState<Boolean>,
) {
    val result = runCatching { container.api.activateCard(cardNoState.value, cardPassState.value) }
    result.onSuccess { reward ->
        container.toast.show(reward)
        cardNoState.value = ""
        cardPassState.value = ""
        container.session.refreshProfile()
        // An order history request that fails leaves the list null instead of reporting an error.
        ordersState.value = runCatching { container.api.orderHistory() }.getOrNull()
    }
    // A failure whose exception has no message sets the error to null.
    result.onFailure { errorState.value = it.message }
    // This runs after either branch, so the label stops spinning.
    activatingState.value = false
}
