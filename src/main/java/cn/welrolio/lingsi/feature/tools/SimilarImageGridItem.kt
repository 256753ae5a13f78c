/*
 * Draws one square, rounded search result that shows the file's thumbnail with a similarity badge
 * in its lower-left corner. Tapping the item opens that file's detail route.
 */
package cn.welrolio.lingsi.feature.tools

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController

import cn.welrolio.lingsi.core.model.SimilarImage
import cn.welrolio.lingsi.Routes
import cn.welrolio.lingsi.core.ui.FileThumbnail
import cn.welrolio.lingsi.core.ui.TagLabel

/** 单张相似图片网格项。 */
@Composable
internal fun LazyGridItemScope.SimilarImageGridItem(
    item: SimilarImage,
    nav: NavController,
) {
    // Keying remember on nav and item keeps the same click lambda across recompositions until one
    // of them changes.
    val onClick = remember(nav, item) { similarImageAction(nav, item) }
    Box(Modifier.aspectRatio(1f).clip(RoundedCornerShape(8.dp)).clickable(onClick = onClick)) {
        FileThumbnail(item.record, Modifier.fillMaxSize())
        Box(Modifier.align(Alignment.BottomStart).padding(4.dp)) {
            // The score is printed as given, with one decimal and a literal percent sign. For
            // example, 87.456 becomes "87.5%".
            TagLabel("%.1f%%".format(item.similarityScore), Color(0xFF34C759), true)
        }
    }
}

/** 点按结果：打开该文件详情。 */
internal fun similarImageAction(nav: NavController, item: SimilarImage): () -> Unit = { nav.navigate(Routes.detail(item.record)) }
