package cn.welrolio.lingsi.core.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

/** 错误提示框：[message] 为 null 时不显示；关闭时调用 [onDismiss]。 */
@Composable
fun ErrorDialog(message: String?, onDismiss: () -> Unit) {
    ErrorDialog(message, onDismiss, "出错了")
}

/** 带标题的提示框：[message] 为 null 时不显示；关闭时调用 [onDismiss]。 */
@Composable
fun ErrorDialog(message: String?, onDismiss: () -> Unit, title: String) {
    if (message == null) return
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text("知道了") } },
        title = { Text(title) },
        text = { Text(message) },
    )
}

/** 二次确认框：确认时先调用 [onConfirm] 再关闭（[onDismiss]）。 */
@Composable
fun ConfirmDialog(
    title: String,
    message: String?,
    confirmText: String,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = {
                onConfirm()
                onDismiss()
            }) { Text(confirmText) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消") } },
        title = { Text(title) },
        text = message?.let { { Text(it) } },
    )
}

/**
 * 全屏对话框：顶栏为关闭按钮、标题与 [actions]，下面纵向排列 [content]。
 * [dismissEnabled] 为 false 时（如保存中）关闭按钮与返回键都不起作用。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun FullScreenDialog(
    title: String,
    onDismiss: () -> Unit,
    dismissEnabled: Boolean = true,
    actions: @Composable RowScope.() -> Unit = {},
    content: @Composable ColumnScope.() -> Unit,
) {
    Dialog(
        onDismissRequest = { if (dismissEnabled) onDismiss() },
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        Surface(Modifier.fillMaxSize()) {
            Column(Modifier.fillMaxSize()) {
                TopAppBar(
                    title = { Text(title, maxLines = 1, overflow = TextOverflow.Ellipsis) },
                    navigationIcon = {
                        IconButton(onClick = onDismiss, enabled = dismissEnabled) {
                            Icon(Icons.Default.Close, contentDescription = "关闭")
                        }
                    },
                    actions = actions,
                )
                content()
            }
        }
    }
}

/** 盖住所在 Box 的半透明遮罩与进度圈，[visible] 时拦截下层的所有触摸。 */
@Composable
fun LoadingOverlay(visible: Boolean, label: String? = null) {
    if (!visible) return
    Box(
        Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.3f))
            .pointerInput(Unit) {},
        contentAlignment = Alignment.Center,
    ) {
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            CircularProgressIndicator()
            label?.let { Text(it, color = Color.White, modifier = Modifier.padding(horizontal = 24.dp)) }
        }
    }
}
