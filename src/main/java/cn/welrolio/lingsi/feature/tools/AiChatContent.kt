/*
 * Renders the chat's bottom input panel from state the caller owns: a strip of attached-input
 * thumbnails, an optional row of generation options, and the prompt row. Every control writes
 * straight into the passed-in states or list, so the caller sees changes without extra callbacks.
 * The capability decides which options appear and whether sending is allowed. This panel reads
 * sendingState but never writes it, and it starts sending only through onSend.
 */
package cn.welrolio.lingsi.feature.tools

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Send
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Image
import androidx.compose.material.icons.outlined.Tune
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import cn.welrolio.lingsi.core.model.AiCapability
import cn.welrolio.lingsi.core.model.UploadRecord
import cn.welrolio.lingsi.core.ui.FileThumbnail

/**
 * Bottom input area of the AI chat: attached inputs, generation options and the prompt row.
 * [onSend] starts generation for the current prompt and attached inputs.
 */
@Composable
internal fun AiChatContent(
    inputs: SnapshotStateList<UploadRecord>,
    capabilityState: MutableState<AiCapability?>,
    showOptionsState: MutableState<Boolean>,
    sizeState: MutableState<String>,
    qualityState: MutableState<String>,
    countState: MutableIntState,
    pickingState: MutableState<Boolean>,
    promptState: MutableState<String>,
    sendingState: MutableState<Boolean>,
    onSend: () -> Unit,
) {
            Column(Modifier.fillMaxWidth().padding(8.dp)) {
                if (inputs.isNotEmpty()) {
                    Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        inputs.forEach { r ->
                            Box {
                                FileThumbnail(r, Modifier.size(44.dp).clip(RoundedCornerShape(6.dp)), 200)
                                // The list's remove drops the first element equal to r. Because
                                // the list is snapshot state, the strip recomposes without that
                                // thumbnail.
                                Icon(Icons.Outlined.Close, "移除", tint = Color.White, modifier = Modifier.align(Alignment.TopEnd).size(16.dp).background(Color.Black.copy(alpha = 0.5f), RoundedCornerShape(8.dp)).clickable { inputs.remove(r) })
                            }
                        }
                    }
                }
                // Reading the capability once into a local lets the null check smart-cast it. It
                // also keeps the options row and the send button's enabled check on the same
                // value.
                val cap = capabilityState.value
                // A null capability keeps the options hidden even when the toggle is on.
                if (showOptionsState.value && cap != null) {
                    // For the count button, a maximum of 4 gives clicks 1, 2, 3, 4, 1. A count
                    // already above the maximum, or a maximum below 2, returns to 1 on the next
                    // click.
                    Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                        // A chip shows as selected only when the stored value equals that entry. A
                        // stored size or quality missing from the capability's lists leaves no
                        // chip selected.
                        cap.sizes.forEach { s ->
                            FilterChip(selected = sizeState.value == s, onClick = { sizeState.value = s }, label = { Text(AiCapability.sizeLabel(s)) })
                        }
                        cap.qualities.forEach { q ->
                            FilterChip(selected = qualityState.value == q, onClick = { qualityState.value = q }, label = { Text(AiCapability.qualityLabel(q)) })
                        }
                        // Cycles the output count from 1 up to the capability's maximum
                        TextButton(onClick = { countState.intValue = if (countState.intValue < cap.maxOutputsPerTask) countState.intValue + 1 else 1 }) { Text("${countState.intValue}") }
                    }
                }
                Row(verticalAlignment = Alignment.Bottom) {
                    // This only sets the picking flag to true. The panel never clears it.
                    IconButton(onClick = { pickingState.value = true }) {
                        Icon(Icons.Outlined.Image, "添加图片", tint = MaterialTheme.colorScheme.primary)
                    }
                    IconButton(onClick = { showOptionsState.value = !showOptionsState.value }) {
                        Icon(Icons.Outlined.Tune, "生成选项", tint = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                    // Each edit goes straight into promptState. The field fills the width left
                    // between the icon buttons and grows to at most five lines.
                    OutlinedTextField(
                        value = promptState.value,
                        onValueChange = { promptState.value = it },
                        modifier = Modifier.weight(1f),
                        placeholder = { Text("描述你想要的图片...") },
                        maxLines = 5,
                    )
                    // Sending is blocked while a request runs, when the prompt is empty or only
                    // whitespace, and when a known capability is not usable. A null capability
                    // does not block it.
                    IconButton(
                        enabled = !sendingState.value && promptState.value.isNotBlank() && (cap == null || cap.usable),
                        onClick = onSend,
                    ) {
                        // While sending, a small spinner replaces the send icon on the disabled
                        // button.
                        if (sendingState.value) CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
                        else Icon(Icons.Filled.Send, contentDescription = "发送", tint = MaterialTheme.colorScheme.primary)
                    }
                }
            }
}
