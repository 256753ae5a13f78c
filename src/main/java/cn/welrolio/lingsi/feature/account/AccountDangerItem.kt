/*
 * Draws a closing block of two rows, each styled as destructive, that only forward taps to the
 * caller's callbacks, followed by a muted note under them.
 */
package cn.welrolio.lingsi.feature.account

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Logout
import androidx.compose.material.icons.outlined.PersonRemove
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Holds no state and acts on nothing itself, so what each tap does depends on the two lambdas the
 * caller passes.
 */
@Composable
internal fun dangerZone(
    onLogout: () -> Unit,
    onDelete: () -> Unit,
) {
    Column {
        // The top padding on the divider sets this block apart from whatever the caller places
        // above it.
        HorizontalDivider(modifier = Modifier.padding(top = 16.dp))
        NavRow(
            "退出登录",
            Icons.AutoMirrored.Outlined.Logout,
            destructive = true,
            onClick = onLogout,
        )
        NavRow(
            "注销账号",
            Icons.Outlined.PersonRemove,
            destructive = true,
            onClick = onDelete,
        )
        // The note says a deletion request needs submitting only once. The small, muted style
        // keeps it secondary to the rows.
        Text(
            "提交注销申请后，账号及相关数据将进入删除流程，期间无需重复提交。",
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}
