/*
 * Builds the member-action section of a file's detail list as one column of rows. Each row gets
 * the session's isVip flag and two callbacks: one navigates to the VIP route, and the other writes
 * a DetailDialog value into the shared dialog state. The session and record states are read during
 * composition, so a change in membership, record kind, violation flag or storage recomposes the
 * section.
 */
package cn.welrolio.lingsi.feature.detail

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AutoAwesome
import androidx.compose.material.icons.outlined.EditNote
import androidx.compose.material.icons.outlined.Event
import androidx.compose.material.icons.outlined.Language
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController

import cn.welrolio.lingsi.Routes
import cn.welrolio.lingsi.core.model.StorageType
import cn.welrolio.lingsi.core.model.UploadRecord
import cn.welrolio.lingsi.session.SessionState

// Member-only actions: a locked row leads to the VIP page, an unlocked one opens its dialog.
@Composable
internal fun LazyItemScope.FileDetailItemContent(
    nav: NavController,
    session: State<SessionState>,
    dialog: MutableState<DetailDialog?>,
    record: MutableState<UploadRecord>
) {
    // The remark and domain rows are always shown, while the AI-edit and expiry rows depend on the
    // current record.
    Column {
        // The two lambdas are passed by position: the navigate-to-VIP callback comes first, then
        // the callback that sets the dialog.
        VipRow(
            "备注",
            Icons.Outlined.EditNote,
            session.value.isVip,
            { nav.navigate(Routes.VIP) },
            { dialog.value = DetailDialog.REMARK }
        )
        VipRow(
            "切换域名",
            Icons.Outlined.Language,
            session.value.isVip,
            { nav.navigate(Routes.VIP) },
            { dialog.value = DetailDialog.DOMAIN }
        )
        // The AI-edit row appears only for image records that are not flagged as violations, so a
        // flagged image or any non-image record skips it.
        if (record.value.kind == UploadRecord.Kind.IMAGE && !record.value.isViolation) {
            VipRow(
                "AI 改图",
                Icons.Outlined.AutoAwesome,
                session.value.isVip,
                { nav.navigate(Routes.VIP) },
                { dialog.value = DetailDialog.AI_EDIT }
            )
        }
        // The expiry row is offered only when the record uses LONG_TERM storage.
        if (record.value.storage == StorageType.LONG_TERM) {
            VipRow(
                "设置过期时间",
                Icons.Outlined.Event,
                session.value.isVip,
                { nav.navigate(Routes.VIP) },
                { dialog.value = DetailDialog.EXPIRE }
            )
        }
        // The hint below the rows is shown only to non-VIP sessions, so members see the rows
        // alone.
        if (!session.value.isVip) {
            Text(
                "以上功能仅对会员开放，点按可开通会员。",
                modifier = Modifier.padding(horizontal = 16.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall
            )
        }
    }
}
