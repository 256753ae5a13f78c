/*
 * Shows one notice as an alert dialog whose title takes its level's colour from noticeColor; an
 * unknown level, or "info", falls back to the theme's primary colour. Which buttons appear depends
 * on whether the notice carries both an action label and a link. The dismissible flag governs only
 * the back key and taps outside, and every button still calls onDismiss.
 */
package cn.welrolio.lingsi.feature.notices

import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.window.DialogProperties
import cn.welrolio.lingsi.core.model.Notice
import cn.welrolio.lingsi.core.ui.openInBrowser

/** 公告的级别色：info / warning / error / success。 */
@Composable
internal fun noticeColor(level: String): Color = when (level) {
    "warning" -> Color(0xFFB26A00)
    "error" -> MaterialTheme.colorScheme.error
    "success" -> Color(0xFF2E7D32)
    else -> MaterialTheme.colorScheme.primary
}

/** 弹窗公告：不可关闭（dismissible=false）时点外部和返回键都不关。 */
@Composable
fun NoticeModal(notice: Notice, onDismiss: () -> Unit) {
    // The context is captured here because the click lambda below runs outside composition, where
    // LocalContext cannot be read.
    val context = LocalContext.current
    // Both onDismissRequest and DialogProperties check dismissible, so the back key and outside
    // taps do nothing for a notice that may not be dismissed.
    AlertDialog(
        onDismissRequest = { if (notice.dismissible) onDismiss() },
        properties = DialogProperties(dismissOnBackPress = notice.dismissible, dismissOnClickOutside = notice.dismissible),
        title = { Text(notice.title, color = noticeColor(notice.level)) },
        text = { Text(notice.content, modifier = Modifier.verticalScroll(rememberScrollState())) },
        confirmButton = {
            val url = notice.actionUrl
            if (notice.actionText != null && url != null) {
                // With both an action label and a link, the confirm button opens the link and then
                // closes the dialog, and a separate 关闭 button is added as dismissButton.
                TextButton(onClick = { openInBrowser(context, url); onDismiss() }) { Text(notice.actionText) }
            } else {
                // Without an action, this single button only dismisses, and dismissButton is null.
                TextButton(onClick = onDismiss) { Text("知道了") }
            }
        },
        dismissButton = if (notice.actionText != null && notice.actionUrl != null) {
            { TextButton(onClick = onDismiss) { Text("关闭") } }
        } else null,
    )
}
