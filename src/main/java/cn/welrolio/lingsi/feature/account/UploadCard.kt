/*
 * Draws the upload usage card inside a lazy list item. It shows a muted message when there is no
 * usage or no statistics; otherwise it shows a count line, and, only when some hour has a positive
 * count, a 24-bar hourly chart with five evenly spaced axis labels below it.
 */
package cn.welrolio.lingsi.feature.account

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import cn.welrolio.lingsi.core.model.UploadUsage
import cn.welrolio.lingsi.core.ui.BarChart

/**
 * Renders the usage card body; the branches cover no data, statistics unavailable, and the count
 * line with an optional hourly chart.
 */
@Composable
internal fun LazyItemScope.UploadCard(usage: UploadUsage?) {
    Column(Modifier.padding(horizontal = 16.dp)) {
        when {
            usage == null -> {
                Text("暂时无法获取", color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            !usage.statisticsAvailable -> {
                Text("上传统计暂不可用", color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            else -> {
                val sum = usage.totalCount
                val lim = usage.dailyLimit
                // The "sum / limit" form is used only when the usage is not unlimited, a limit
                // applies and one is present; for example, a total of 12 with a limit of 50 gives
                // "12 / 50 个", and any other case gives "12 个（不限）" even if a limit value exists.
                val line = if (!usage.unlimited && usage.limitApplicable && lim != null) {
                    "$sum / $lim 个"
                } else {
                    "$sum 个（不限）"
                }
                Text(line)
                // An empty hourly list, or one whose counts are all zero or negative, skips the
                // chart and labels entirely.
                if (usage.hourly.any { it.second > 0 }) {
                    // One bar per hour of the day; hours without an entry count as zero.
                    val dense = (0..23).map { h ->
                        usage.hourly.firstOrNull { it.first == h }?.second?.toFloat() ?: 0f
                    }
                    BarChart(
                        values = dense,
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(vertical = 8.dp)
                            .height(120.dp),
                    )
                    Row {
                        listOf("0时", "6时", "12时", "18时", "23时").forEach {
                            // Equal weights give each of the five labels the same share of the row
                            // width.
                            Text(it, Modifier.weight(1f), style = MaterialTheme.typography.labelSmall)
                        }
                    }
                }
            }
        }
    }
}
