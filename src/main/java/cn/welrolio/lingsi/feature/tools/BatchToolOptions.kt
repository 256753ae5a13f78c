/*
 * Renders the option controls for a batch image tool: a quality slider and a WebP switch when
 * compress is true, otherwise a row of target-format chips. Every choice is written straight into
 * state holders owned by the caller, and every control is disabled while running is true.
 */
package cn.welrolio.lingsi.feature.tools

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun LazyItemScope.BatchToolOptions(
    compress: Boolean,
    running: Boolean,
    quality: MutableFloatState,
    webp: MutableState<Boolean>,
    format: MutableState<String>,
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        if (compress) {
            // Reads the same state the slider writes, so the label follows the thumb as it moves.
            Text("压缩质量：${quality.floatValue.toInt()}")
            // With steps = 6 the slider snaps to eight evenly spaced positions, 60, 65, and so on
            // up to 95, so each step is 5.
            Slider(
                value = quality.floatValue,
                onValueChange = { quality.floatValue = it },
                enabled = !running,
                valueRange = 60f..95f,
                steps = 6,
            )
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("输出为 WebP", modifier = Modifier.weight(1f))
                Switch(checked = webp.value, onCheckedChange = { webp.value = it }, enabled = !running)
            }
        } else {
            Text("目标格式")
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // A chip is selected only when format holds exactly its lowercase value, so any
                // other string leaves no chip selected.
                listOf("jpg" to "JPG", "png" to "PNG", "webp" to "WebP", "gif" to "GIF", "bmp" to "BMP")
                    .forEach { (value, label) ->
                        FilterChip(
                            selected = format.value == value,
                            onClick = { format.value = value },
                            label = { Text(label) },
                            enabled = !running,
                        )
                    }
            }
        }
    }
}
