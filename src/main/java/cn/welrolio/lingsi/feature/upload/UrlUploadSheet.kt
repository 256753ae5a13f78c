/*
 * Parses whitespace-separated text into http(s) links and shows a bottom sheet where the user
 * edits links, picks a fetch mode and submits. The sheet keeps the text, mode and error message in
 * remembered state. Pressing the button runs parseUrls on the current text and either sets an
 * error or passes the valid links and mode to onSubmit. Editing the field clears the error. AI
 * mode can be chosen only when aiAllowed, and submission falls back to FAST otherwise.
 */
package cn.welrolio.lingsi.feature.upload

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import cn.welrolio.lingsi.core.model.DirectoryName
import cn.welrolio.lingsi.core.network.UploadService

import java.net.URI

/** Splits [text] on whitespace into deduplicated http(s) links with a host, and the remaining invalid tokens. */
fun parseUrls(text: String): Pair<List<String>, List<String>> {
    val valid = mutableListOf<String>()
    val invalid = mutableListOf<String>()
    // Splitting on \s+ yields an empty first token when the text starts with whitespace, and the
    // filter drops it, so blank input returns two empty lists.
    text.split(Regex("\\s+")).filter { it.isNotEmpty() }.forEach { token ->
        val u = runCatching { URI(token) }.getOrNull()
        val scheme = u?.scheme?.lowercase()
        if (u != null && (scheme == "http" || scheme == "https") && u.host != null) {
            // Duplicate links are matched by their exact string, while invalid tokens are kept
            // with repeats.
            if (token !in valid) valid.add(token)
        } else invalid.add(token)
    }
    return valid to invalid
}

/** 链接上传底部弹窗（多行 textarea + 模式切换 + 保存至）。 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun UrlUploadSheet(
    initialText: String,
    directory: String,
    aiAllowed: Boolean,
    onDismiss: () -> Unit,
    onSubmit: (List<String>, UploadService.FetchMode) -> Unit,
) {
    var text by remember { mutableStateOf(initialText) }
    var mode by remember { mutableStateOf(UploadService.FetchMode.FAST) }
    var error by remember { mutableStateOf<String?>(null) }
    // skipPartiallyExpanded opens the sheet straight to full height, which keeps the tall text
    // field visible.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = sheetState) {
        Column(
            modifier = Modifier.padding(horizontal = 20.dp).padding(bottom = 16.dp).navigationBarsPadding(),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text("链接上传", style = MaterialTheme.typography.titleLarge)
            OutlinedTextField(
                value = text,
                onValueChange = { text = it; error = null },
                modifier = Modifier.fillMaxWidth().heightIn(min = 140.dp),
                label = { Text("图片链接") },
                isError = error != null,
                supportingText = { error?.let { Text(it) } },
            )
            SingleChoiceSegmentedButtonRow(modifier = Modifier.fillMaxWidth()) {
                SegmentedButton(
                    selected = mode == UploadService.FetchMode.FAST,
                    onClick = { mode = UploadService.FetchMode.FAST },
                    shape = SegmentedButtonDefaults.itemShape(0, 2),
                ) { Text("快速") }
                SegmentedButton(
                    selected = mode == UploadService.FetchMode.AI,
                    onClick = { if (aiAllowed) mode = UploadService.FetchMode.AI },
                    enabled = aiAllowed,
                    shape = SegmentedButtonDefaults.itemShape(1, 2),
                ) { Text(if (aiAllowed) "AI 抓取" else "AI（未开通）") }
            }
            // The hint about AI is appended only when it is not allowed.
            Text(
                "保存到：${DirectoryName.display(directory)}" +
                    if (!aiAllowed) "　AI 抓取适合网页中的图片，当前账号未开通。" else "",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
            Button(
                onClick = {
                    val (valid, invalid) = parseUrls(text)
                    when {
                        // Invalid tokens are checked first, so one bad token blocks the whole
                        // submission even when valid links exist. Only the first three are listed,
                        // so "a b c d" reports a、b、c.
                        invalid.isNotEmpty() -> error = "不是有效链接：" + invalid.take(3).joinToString("、")
                        // This branch is reached only for blank input, because every non-empty
                        // token is either valid or invalid.
                        valid.isEmpty() -> error = "请输入链接"
                        else -> onSubmit(valid, if (aiAllowed) mode else UploadService.FetchMode.FAST)
                    }
                },
                modifier = Modifier.fillMaxWidth(),
            ) { Text("开始上传") }
        }
    }
}
