package cn.welrolio.lingsi.feature.detail

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import cn.welrolio.lingsi.AppContainer
import cn.welrolio.lingsi.core.model.UploadRecord
import cn.welrolio.lingsi.core.network.saleLinksAffected
import cn.welrolio.lingsi.session.SessionState

// Counts the sale links that deleting the record would affect; 0 when logged out or on failure.
suspend fun loadDeleteCount(session: State<SessionState>, container: AppContainer, record: MutableState<UploadRecord>, deleteConfirm: MutableState<Int?>) {
    // A non-null count is always written. Any exception from the lookup becomes 0 instead of
    // leaving the old value in place.
    deleteConfirm.value = if (session.value.isLoggedIn) {
        runCatching {
            container.api.saleLinksAffected(record.value.id)
        }.getOrDefault(0)
    } else {
        0
    }
}
