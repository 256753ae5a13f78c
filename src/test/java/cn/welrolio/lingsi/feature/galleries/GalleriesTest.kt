/*
 * Exercises the gallery screens with NavScreenTest's helpers: reply sets a canned answer per
 * method and path, waitSent yields the recorded request, and base is the mock server root used in
 * image and gallery URLs. One test walks the list, creating a gallery from picked images, editing
 * it and deleting it. The other mounts ImagePickerDialog alone to check its pick limit. Both use
 * the history reply from serveImages, whose text file the picker leaves out, so exactly two image
 * tiles appear.
 */
package cn.welrolio.lingsi.feature.galleries

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.SemanticsNodeInteractionCollection
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import cn.welrolio.lingsi.LocalContainer
import cn.welrolio.lingsi.NavScreenTest
import cn.welrolio.lingsi.Routes
import cn.welrolio.lingsi.core.model.UploadRecord
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** The gallery list, creating from picked images, the editor, and the shared image picker. */
class GalleriesTest : NavScreenTest() {
    /**
     * Builds a gallery whose images are URLs under base/f/ and whose page is base/g/g1; createTime
     * is fixed so the row's date text is predictable.
     */
    private fun galleryJson(title: String, vararg images: String) =
        """{"galleryId":"g1","title":"$title","images":[${images.joinToString(",") { "\"$base/f/$it\"" }}],"createTime":1767225600000,"galleryUrl":"$base/g/g1"}"""

    /**
     * Two PNG records and one text/plain record.
     */
    private fun serveImages() = reply("GET /img/history") {
        """{"success":true,"total":3,"data":[
            {"id":1,"url":"$base/f/a.png","fileName":"a.png","contentType":"image/png"},
            {"id":2,"url":"$base/f/b.png","fileName":"b.png","contentType":"image/png"},
            {"id":3,"url":"$base/f/c.txt","fileName":"c.txt","contentType":"text/plain"}]}"""
    }

    /** Unselected picker tiles: clickable, without text or description (a picked tile carries "已选"). */
    private fun tiles(): SemanticsNodeInteractionCollection = rule.onAllNodes(
        hasClickAction() and !hasText("", substring = true) and !hasContentDescription("", substring = true) and !hasSetTextAction(),
    )

    @Test
    fun listCreateEditAndDelete() {
        reply("GET /gallery/list") { """{"success":true,"data":[${galleryJson("旅行", "a.png", "b.png")}]}""" }
        reply("POST /gallery/add") { """{"success":true,"data":"$base/g/g2"}""" }
        reply("GET /gallery/detail/g1") { """{"success":true,"data":{"gallery":${galleryJson("旅行", "a.png", "b.png")},"images":["$base/f/a.png","$base/f/b.png"]}}""" }
        serveImages()
        open(Routes.GALLERIES)
        waitText("2 张 · 2026-01-01")

        // Pick both images (the text file is left out of the picker) and create.
        rule.onNodeWithContentDescription("选图创建图集").performClick()
        // Two tiles: a.png and b.png, with c.txt left out.
        rule.waitUntil(5_000) { tiles().fetchSemanticsNodes().size == 2 }
        tiles().onFirst().performClick()
        // The first click marks a tile 已选, which takes it out of tiles(), so the same onFirst now
        // reaches the other image.
        tiles().onFirst().performClick()
        rule.onNodeWithText("确定").performClick()
        // The title field is found by its label text.
        rule.onAllNodes(hasSetTextAction() and hasText("图集标题", substring = true)).onFirst().performTextReplacement("海边")
        rule.onNodeWithText("创建（2 张）").performClick()
        waitText("图集已创建")
        rule.onNodeWithText("$base/g/g2").assertExists()
        val add = waitSent("POST /gallery/add").body.readUtf8()
        // imgs keeps pick order, a.png then b.png.
        assertTrue(add, add.contains("\"title\":\"海边\"") && add.contains("\"imgs\":[\"$base/f/a.png\",\"$base/f/b.png\"]"))
        rule.onNodeWithText("完成").performClick()

        // Rename, drop one image, save.
        rule.onNodeWithText("旅行").performClick()
        // The editor shows the two images from the detail reply.
        waitText("图片（2）")
        rule.onAllNodes(hasSetTextAction() and hasText("旅行")).onFirst().performTextReplacement("旅行2")
        rule.onAllNodes(hasContentDescription("删除该图")).onFirst().performClick()
        rule.onNodeWithText("保存").performClick()
        val update = waitSent("POST /gallery/update").body.readUtf8()
        // Dropping the first image leaves only b.png in the update.
        assertTrue(update, update.contains("\"galleryId\":\"g1\"") && update.contains("\"title\":\"旅行2\"") && update.contains("\"imgs\":[\"$base/f/b.png\"]"))

        // Delete from the row menu.
        rule.onNodeWithContentDescription("返回").performClick()
        waitText("旅行")
        rule.onNodeWithContentDescription("更多").performClick()
        // The first 删除 is the menu item, the second the confirmation.
        rule.onNodeWithText("删除").performClick()
        rule.onNodeWithText("删除").performClick()
        waitSent("DELETE /gallery/g1")
        // Waits until no 旅行 row remains after the delete reply.
        rule.waitUntil(5_000) { rule.onAllNodes(hasText("旅行")).fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun pickerStopsAtItsLimit() {
        serveImages()
        var picked: List<UploadRecord>? = null
        rule.setContent {
            // LocalContainer is provided here because the dialog is mounted outside the app's
            // navigation.
            CompositionLocalProvider(LocalContainer provides container) {
                ImagePickerDialog(title = "选一张", limit = 1, onDismiss = {}, onDone = { picked = it })
            }
        }
        rule.waitUntil(5_000) { tiles().fetchSemanticsNodes().size == 2 }
        tiles().onFirst().performClick()
        // Only one unselected tile is left, and clicking it at the limit changes nothing.
        tiles().onFirst().performClick() // at the limit: ignored
        rule.onNodeWithText("已选 1 张").assertExists()
        assertEquals(1, tiles().fetchSemanticsNodes().size)
        rule.onNodeWithText("确定").performClick()
        // onDone receives the one picked record, a.png with id 1.
        assertEquals(listOf(1), picked?.map { it.id })
    }
}
