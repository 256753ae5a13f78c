package cn.welrolio.lingsi.feature.tools

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import cn.welrolio.lingsi.LocalContainer
import cn.welrolio.lingsi.core.model.SimilarImage
import cn.welrolio.lingsi.core.ui.ErrorDialog
import cn.welrolio.lingsi.core.ui.SubScreen
import cn.welrolio.lingsi.feature.upload.StagedFile
import kotlinx.coroutines.launch

/** 以图搜图：按本机图片或图片链接在我的图床中找相似图片。 */
@Composable
fun ImageSearchScreen(nav: NavController) {
    val c = LocalContainer.current
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val byPhoto = remember { mutableStateOf(true) }
    val photo = remember { mutableStateOf<StagedFile?>(null) }
    val link = remember { mutableStateOf("") }
    val maxResults = remember { mutableFloatStateOf(10f) }
    val maxDistance = remember { mutableFloatStateOf(10f) }
    val searching = remember { mutableStateOf(false) }
    val results = remember { mutableStateOf<List<SimilarImage>?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) scope.launch { SearchPhotoStaging(context, uri, photo, error).run() }
    }
    StagedPhotoDisposable(photo)

    SubScreen("以图搜图", { nav.popBackStack() }) {
        LazyVerticalGrid(GridCells.Adaptive(110.dp), contentPadding = PaddingValues(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            item(span = { GridItemSpan(maxLineSpan) }) {
                ImageSearchGridItem(picker, scope, c, byPhoto, photo, link, maxResults, maxDistance, searching, results, error)(this)
            }
            items(results.value.orEmpty()) { SimilarImageGridItem(it, nav) }
        }
    }
    ErrorDialog(error.value, { error.value = null })
}
