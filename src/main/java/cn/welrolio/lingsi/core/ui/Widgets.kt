package cn.welrolio.lingsi.core.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.InsertDriveFile
import androidx.compose.material.icons.outlined.AudioFile
import androidx.compose.material.icons.outlined.Image
import androidx.compose.material.icons.outlined.Movie
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import cn.welrolio.lingsi.core.model.HostSpeed
import cn.welrolio.lingsi.core.model.HostSpeedLevel
import cn.welrolio.lingsi.core.model.UploadRecord
import coil.compose.AsyncImage

/** 左侧标签、右侧取值的信息行。 */
@Composable
fun LabeledRow(label: String, value: String) {
    Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp)) {
        Text(label, color = MaterialTheme.colorScheme.onSurfaceVariant)
        Spacer(Modifier.width(16.dp))
        Text(value, modifier = Modifier.weight(1f), textAlign = TextAlign.End)
    }
}

/** 小标签；[filled] 时为实色底白字（叠在图片上），否则为描边。 */
@Composable
fun TagLabel(text: String, color: Color, filled: Boolean = false) {
    val shape = RoundedCornerShape(4.dp)
    Text(
        text,
        color = if (filled) Color.White else color,
        style = MaterialTheme.typography.labelSmall,
        modifier = (if (filled) Modifier.background(color, shape) else Modifier.border(1.dp, color, shape))
            .padding(horizontal = 6.dp, vertical = 2.dp),
    )
}

/** 违规 / 审核中 / 审核未通过 的状态标签，其余记录不显示。 */
@Composable
fun ReviewBadge(record: UploadRecord) {
    when {
        record.isViolation -> TagLabel("违规", MaterialTheme.colorScheme.error)
        record.isReviewRejected -> TagLabel("审核未通过", MaterialTheme.colorScheme.error)
        record.isReviewPending -> TagLabel("审核中", Color(0xFFFF9500))
    }
}

/** 按文件类型选图标。 */
fun fileIcon(record: UploadRecord): ImageVector = when (record.kind) {
    UploadRecord.Kind.IMAGE -> Icons.Outlined.Image
    UploadRecord.Kind.VIDEO -> Icons.Outlined.Movie
    UploadRecord.Kind.AUDIO -> Icons.Outlined.AudioFile
    UploadRecord.Kind.OTHER -> Icons.AutoMirrored.Outlined.InsertDriveFile
}

/** 文件缩略图：图片取 [width] 宽的缩略图，其余（含违规）显示类型图标。 */
@Composable
fun FileThumbnail(record: UploadRecord, modifier: Modifier = Modifier, width: Int = 300) {
    val url = record.thumbnailUrl(width)
    if (url != null) {
        AsyncImage(model = url, contentDescription = record.displayName, modifier = modifier, contentScale = ContentScale.Crop)
    } else {
        Box(modifier.background(MaterialTheme.colorScheme.surfaceContainerHigh), contentAlignment = Alignment.Center) {
            Icon(fileIcon(record), contentDescription = record.displayName, tint = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}

/** 简单柱状图：按最大值等比缩放，负值按 0 画。 */
@Composable
fun BarChart(values: List<Float>, modifier: Modifier = Modifier) {
    val color = MaterialTheme.colorScheme.primary
    Canvas(modifier) {
        if (values.isEmpty()) return@Canvas
        val max = values.max().takeIf { it > 0f } ?: 1f
        val slot = size.width / values.size
        val bar = slot * 0.6f
        values.forEachIndexed { i, v ->
            val h = size.height * v.coerceAtLeast(0f) / max
            drawRect(color, Offset(i * slot + (slot - bar) / 2, size.height - h), Size(bar, h))
        }
    }
}

/** 域名测速标签的说明；没有测速结果（非会员）时不显示。 */
@Composable
fun HostSpeedNote(speeds: Map<String, HostSpeed>) {
    if (speeds.isEmpty()) return
    Text(
        "测速结果仅供参考：${HostSpeedLevel.entries.joinToString(" > ") { it.text }}；「异常」表示检测失败，「未检测」表示暂无结果。",
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}
