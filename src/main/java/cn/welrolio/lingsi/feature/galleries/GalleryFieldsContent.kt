/*
 * Builds a lazy-list block that adds a single item showing the gallery's four text fields, reading
 * each from its MutableState and writing edits straight back into it.
 */
package cn.welrolio.lingsi.feature.galleries

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp

/**
 * Gallery metadata fields: title / banner / description / announcement.
 */
internal fun GalleryFieldsContent(
    title: MutableState<String>,
    banner: MutableState<String>,
    description: MutableState<String>,
    announcement: MutableState<String>,
): LazyListScope.() -> Unit = {
    item {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // Values and setters alternate in the order title, banner, description, announcement;
            // each setter is remembered without a key, so it keeps writing to the MutableState
            // held at the item's first composition.
            GalleryFields(
                title.value,
                remember { { it: String -> title.value = it } },
                banner.value,
                remember { { it: String -> banner.value = it } },
                description.value,
                remember { { it: String -> description.value = it } },
                announcement.value,
                remember { { it: String -> announcement.value = it } },
            )
        }
    }
}
