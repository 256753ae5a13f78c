/*
 * Chooses what the activate button shows from two observed states: a small spinner while an
 * activation is running, otherwise a text label that depends on whether the current session is
 * VIP.
 */
package cn.welrolio.lingsi.feature.vip

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cn.welrolio.lingsi.session.SessionState

/** 激活按钮文案：激活中转圈，否则「激活/续费」。 */
@Composable
fun RowScope.VipActivateLabel(
    activatingState: MutableState<Boolean>,
    sessionState: State<SessionState>
) {
    // Reading both state values here makes the label recompose whenever activation starts or ends,
    // or the session changes.
    if (activatingState.value) {
        CircularProgressIndicator(
            modifier = Modifier.size(18.dp),
            strokeWidth = 2.dp
        )
    } else {
        Text(if (sessionState.value.isVip) "续费" else "激活")
    }
}
