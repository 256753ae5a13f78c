/*
 * Serves the directory list from a mutable dirs field that the add and delete answers change, so
 * each refresh after a request shows its effect. The first test checks that a reserved name is
 * refused without a request, that a name with spaces is normalised before posting, and that the
 * new row can be deleted. The second opens a directory's share panel, whose answers move a share
 * from none to ACTIVE to REVOKED. It checks the password rule and the posted body.
 */
package cn.welrolio.lingsi.feature.directories

import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import cn.welrolio.lingsi.NavScreenTest
import cn.welrolio.lingsi.Routes
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** Directory management and directory sharing. */
class DirectoriesTest : NavScreenTest() {
    private var dirs = listOf("默认目录", "books")

    /**
     * Only books has a count, a total of 3, which gives the 共 3 个文件 line.
     */
    private fun serveDirectories() = reply("GET /img-dir/list") {
        """{"success":true,"data":[${dirs.joinToString(",") { "\"$it\"" }}],"counts":{"books":{"total":3}}}"""
    }

    /**
     * The add field, found by its label; onFirst picks one if several nodes match.
     */
    private fun field() = rule.onAllNodes(hasSetTextAction() and hasText("目录名称", substring = true)).onFirst()

    @Test
    fun addRefuseAndDeleteDirectories() {
        serveDirectories()
        // Adds the row before answering, so the list fetched after the add already holds it.
        reply("POST /img-dir/add") { dirs = dirs + "books/novel"; """{"success":true}""" }
        reply("POST /img-dir/delete") { dirs = dirs - "books/novel"; """{"success":true}""" }
        open(Routes.DIRECTORIES)
        waitText("共 3 个文件")
        rule.onNodeWithText("系统目录 · 不可删除/重命名").assertExists()

        // 默认目录 is the system directory, so the add must be refused before any request.
        field().performTextReplacement("默认目录")
        rule.onNodeWithText("新增").performClick()
        waitText("不能使用系统保留的目录名")
        assertEquals(null, sent("POST /img-dir/add"))
        rule.onNodeWithText("知道了").performClick()

        // Spaces around the name and around the slash are removed, so " books / novel " is posted
        // as books/novel.
        field().performTextReplacement(" books / novel ")
        rule.onNodeWithText("新增").performClick()
        assertEquals("""{"dirName":"books/novel"}""", waitSent("POST /img-dir/add").body.readUtf8())
        // The row itself: waitText would match the field's hint "例如 books/novel" at once, and deleting the
        // last row before the refreshed list came in deleted "books".
        rule.waitUntil(5_000) { rule.onAllNodes(hasText("books/novel")).fetchSemanticsNodes().isNotEmpty() }
        // The field is emptied after a successful add.
        field().assert(hasText(""))

        // The last delete icon belongs to the new books/novel row. The next tap is the confirm
        // button, which is the last node with the text 删除目录.
        rule.onAllNodesWithContentDescription("删除目录").onLast().performClick()
        rule.onAllNodes(hasText("删除目录")).onLast().performClick()
        assertEquals("""{"dirName":"books/novel"}""", waitSent("POST /img-dir/delete").body.readUtf8())
        rule.waitUntil(5_000) { rule.onAllNodes(hasText("books/novel")).fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun shareWithPasswordThenRevoke() {
        serveDirectories()
        // The literal null makes data null in the GET answer, meaning the directory has no share
        // yet.
        var share = "null"
        fun shareJson(status: String) =
            """{"id":9,"directoryPath":"books","sharePath":"/ds/tok","accessMode":"PASSWORD","expiresAt":4070908800000,"status":"$status","passwordProtected":true}"""
        reply("GET /img/directory-shares") { """{"success":true,"data":$share}""" }
        reply("POST /img/directory-shares") { share = shareJson("ACTIVE"); """{"success":true,"data":$share}""" }
        reply("DELETE /img/directory-shares/9") { share = shareJson("REVOKED"); """{"success":true}""" }
        open(Routes.DIRECTORIES)
        waitText("共 3 个文件")
        rule.onNodeWithText("books").performClick()
        waitText("创建分享")
        // Selecting books loads its share, with the directory path sent as a query parameter.
        assertEquals("/img/directory-shares?directoryPath=books", sent("GET /img/directory-shares")?.path)

        // A password share needs a password before anything is sent.
        rule.onNodeWithText("密码访问").performClick()
        rule.onNodeWithText("创建分享").performClick()
        waitText("请设置访问密码")
        rule.onNodeWithText("知道了").performClick()
        assertEquals(null, sent("POST /img/directory-shares"))

        rule.onAllNodes(hasSetTextAction() and hasText("访问密码")).onFirst().performTextReplacement("1234")
        // A preset expiry: the body names SEVEN_DAYS and carries no explicit expiresAt.
        rule.onNodeWithText("7 天").performClick()
        rule.onNodeWithText("创建分享").performClick()
        val body = waitSent("POST /img/directory-shares").body.readUtf8()
        assertTrue(body, body.contains("\"accessMode\":\"PASSWORD\"") && body.contains("\"expiryMode\":\"SEVEN_DAYS\"") && body.contains("\"password\":\"1234\""))
        assertFalse(body, body.contains("expiresAt"))
        waitText("状态：分享中")
        // The shown link is the server base followed by the answered sharePath.
        rule.onNodeWithText("$base/ds/tok").assertExists()

        rule.onNodeWithText("撤销").performClick()
        // The second 撤销 is the dialog's confirm button.
        rule.onAllNodes(hasText("撤销")).onLast().performClick()
        waitSent("DELETE /img/directory-shares/9")
        waitText("状态：已撤销")
        // After revoking, the panel offers to create a share again.
        rule.onNodeWithText("创建分享").assertExists()
    }
}
