/*
 * Shows an upload record's details as labelled rows inside a lazy list item, reading the record
 * from shared state so the rows follow changes. File name and directory always appear. The other
 * fields appear only when present, and remark and content type also need to be non-empty. A review
 * section appears only for records that are in violation, pending review or rejected.
 */
package cn.welrolio.lingsi.feature.detail

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cn.welrolio.lingsi.core.model.DisplayFormat
import cn.welrolio.lingsi.core.model.UploadRecord
import cn.welrolio.lingsi.core.ui.LabeledRow
import cn.welrolio.lingsi.core.ui.ReviewBadge

internal class FileDetailScreenInfoItem(
  private val recordState: MutableState<UploadRecord>,
) {
  @Composable
  public fun LazyItemScope.Content() {
    val record = recordState.value
    Column {
      LabeledRow("文件名", record.fileName)
      // A null or empty remark adds no row at all, not a blank one.
      record.remark?.takeIf { it.isNotEmpty() }?.let { LabeledRow("备注", it) }
      record.displaySize?.let { LabeledRow("大小", it) }
      record.contentType?.takeIf { it.isNotEmpty() }?.let { LabeledRow("类型", it) }
      LabeledRow("目录", record.directoryName)
      record.time?.let { LabeledRow("上传时间", DisplayFormat.dateTime(it)) }
      record.storage?.let { LabeledRow("存储方式", it.label) }
      record.expireTime?.let { LabeledRow("过期时间", DisplayFormat.expiry(it)) }
      if (record.isViolation || record.isReviewPending || record.isReviewRejected) {
        Row(modifier = Modifier.padding(horizontal = 16.dp,
            vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
          Text(text = "审核", modifier = Modifier.weight(1f))
          ReviewBadge(record)
        }
        // takeIf tests rejection, not the reason, so a pending record with a reason shows no text,
        // and a rejected one with a null reason shows none either.
        record.reviewReason?.takeIf { record.isReviewRejected }?.let {
          Text(text = it, modifier = Modifier.padding(horizontal = 16.dp), style =
              MaterialTheme.typography.bodySmall)
        }
      }
    }
  }
}
