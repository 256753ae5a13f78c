/*
 * Deletes the record on the server, then publishes FileChange.Deleted with its id, shows a toast
 * and pops back. If the delete call throws, none of the later steps run.
 */
package cn.welrolio.lingsi.feature.detail

import androidx.compose.runtime.MutableState
import androidx.navigation.NavController

import cn.welrolio.lingsi.AppContainer
import cn.welrolio.lingsi.FileChange
import cn.welrolio.lingsi.core.model.UploadRecord
import cn.welrolio.lingsi.core.network.delete

internal suspend fun deleteRecord(
    c: AppContainer,
    nav: NavController,
    record: MutableState<UploadRecord>,
) {
    c.api.delete(record.value.id)
    c.publish(FileChange.Deleted(record.value.id))
    c.toast.show("已删除")
    nav.popBackStack()
}
