/*
 * Builds the tools menu: a top app bar over a lazy list of section headers and tappable rows,
 * where each row navigates to its own route. ToolsScreen reads the shared container from the
 * composition and collects its session state, so the list is rebuilt when the session changes.
 * ToolRow draws each entry with a colored rounded icon tile, and SectionHeader labels each group.
 * The image-search row is shown only when the current session profile enables it.
 */
package cn.welrolio.lingsi.feature.tools

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AutoAwesome
import androidx.compose.material.icons.outlined.Compress
import androidx.compose.material.icons.outlined.ImageSearch
import androidx.compose.material.icons.outlined.Label
import androidx.compose.material.icons.outlined.MovieFilter
import androidx.compose.material.icons.outlined.SwapHoriz
import androidx.compose.material.icons.outlined.TextFields
import androidx.compose.material.icons.outlined.VideoSettings
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavController
import cn.welrolio.lingsi.LocalContainer
import cn.welrolio.lingsi.Routes

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ToolsScreen(nav: NavController) {
    // The container comes from the composition, so an ancestor must provide LocalContainer before
    // this screen is shown; here it is used only for the session.
    val c = LocalContainer.current
    // The by delegate makes session a State read, so any session emission recomposes this screen.
    // collectAsStateWithLifecycle collects only while the lifecycle is at least started.
    val session by c.session.state.collectAsStateWithLifecycle()

    Column(Modifier.fillMaxSize()) {
        TopAppBar(title = { Text("工具") })
        LazyColumn(Modifier.fillMaxSize()) {
            item { SectionHeader("图片处理") }
            // Compression and format conversion share Routes.batchTool and differ only by the
            // compress flag: true here, false in the next row.
            item {
                ToolRow(
                    title = "图片压缩",
                    subtitle = "批量压缩，可输出 WebP",
                    icon = Icons.Outlined.Compress,
                    color = Color(0xFF007AFF),
                ) { nav.navigate(Routes.batchTool(compress = true)) }
            }
            item {
                ToolRow(
                    title = "格式转换",
                    subtitle = "批量转为 JPG / PNG / WebP / GIF / BMP",
                    icon = Icons.Outlined.SwapHoriz,
                    color = Color(0xFF5856D6),
                ) { nav.navigate(Routes.batchTool(compress = false)) }
            }
            item {
                ToolRow(
                    title = "文字水印",
                    subtitle = "生成带水印的图片链接",
                    icon = Icons.Outlined.TextFields,
                    color = Color(0xFF30B0C7),
                ) { nav.navigate(Routes.WATERMARK) }
            }
            item {
                ToolRow(
                    title = "视频转 GIF",
                    subtitle = "截取片段生成动图",
                    icon = Icons.Outlined.MovieFilter,
                    color = Color(0xFFFF9500),
                ) { nav.navigate(Routes.VIDEO_GIF) }
            }

            item { SectionHeader("AI 工具") }
            item {
                ToolRow(
                    title = "AI 生图",
                    subtitle = "文字或参考图生成图片",
                    icon = Icons.Outlined.AutoAwesome,
                    color = Color(0xFFAF52DE),
                ) { nav.navigate(Routes.AI) }
            }
            // A safe call on a null profile gives null, and null == true is false. So the row
            // stays hidden both with no profile and when the flag is off, and it appears on the
            // next recomposition once a profile with the flag set arrives.
            if (session.profile?.enableImageSearch == true) {
                item {
                    ToolRow(
                        title = "以图搜图",
                        subtitle = "在你的图床中找相似图片",
                        icon = Icons.Outlined.ImageSearch,
                        color = Color(0xFFFF2D55),
                    ) { nav.navigate(Routes.IMAGE_SEARCH) }
                }
            }
            item {
                ToolRow(
                    title = "图片分类",
                    subtitle = "按自动识别的标签浏览",
                    icon = Icons.Outlined.Label,
                    color = Color(0xFF34C759),
                ) { nav.navigate(Routes.CATEGORIES) }
            }

            item { SectionHeader("媒体工具") }
            item {
                ToolRow(
                    title = "视频压缩 / 提取音频",
                    subtitle = "在手机上处理，不消耗流量",
                    icon = Icons.Outlined.VideoSettings,
                    color = Color(0xFFFF3B30),
                ) { nav.navigate(Routes.LOCAL_MEDIA) }
            }

            // Adds 12dp of empty space after the last row so the list does not end flush against
            // the bottom edge.
            item { Spacer(Modifier.height(12.dp)) }
        }
    }
}

/**
 * Internal visibility lets other files in the module reuse this header. It takes the primary color
 * and titleSmall style from the current MaterialTheme, with extra top padding to separate groups.
 */
@Composable
internal fun SectionHeader(title: String) {
    Text(
        title,
        modifier = Modifier.padding(start = 16.dp, end = 16.dp, top = 16.dp, bottom = 4.dp),
        style = MaterialTheme.typography.titleSmall,
        color = MaterialTheme.colorScheme.primary,
    )
}

/**
 * Renders one menu entry. Every caller passes a literal title, subtitle, icon and tile color, plus
 * a navigation lambda that runs on tap.
 */
@Composable
private fun ToolRow(
    title: String,
    subtitle: String,
    icon: ImageVector,
    color: Color,
    onClick: () -> Unit,
) {
    // The clickable modifier sits on the whole ListItem, so a tap anywhere on the row calls
    // onClick. The icon's content description is null, so accessibility services announce only the
    // title and subtitle text.
    ListItem(
        modifier = Modifier.clickable { onClick() },
        headlineContent = { Text(title) },
        supportingContent = { Text(subtitle) },
        leadingContent = {
            Box(
                Modifier
                    .size(36.dp)
                    .clip(RoundedCornerShape(9.dp))
                    .background(color),
                contentAlignment = Alignment.Center,
            ) { Icon(icon, null, tint = Color.White) }
        },
    )
}
