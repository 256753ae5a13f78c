/*
 * Checks ApiClient.saveDirectoryShare and directoryShare. A known share id turns the save into a
 * PUT on that id and a null id into a POST to the collection. Only the CUSTOM expiry mode writes
 * expiresAt, as an ISO-8601 UTC instant built from epoch milliseconds. The returned share gets an
 * absolute URL by joining the server base to sharePath.
 */
package cn.welrolio.lingsi.core.network

import cn.welrolio.lingsi.core.model.ShareAccessMode
import cn.welrolio.lingsi.core.model.ShareExpiryMode
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Directory-share saves: create vs update, and which expiry modes carry an end time. */
@RunWith(RobolectricTestRunner::class)
class DirectoryShareApiTest : ServerTestBase() {
    /**
     * One success envelope, queued before each save, whose sharePath is used to check the built
     * share URL.
     */
    private val share = """{"success":true,"data":{"id":5,"directoryPath":"books","sharePath":"/ds/t","accessMode":"PUBLIC","status":"ACTIVE"}}"""

    @Test
    fun onlyCustomExpirySendsItsEndAndAKnownIdUpdates() = runBlocking {
        reply(share)
        val saved = api.saveDirectoryShare(5, "books", ShareAccessMode.PUBLIC, null, ShareExpiryMode.CUSTOM, 1_800_000_000_000)
        val put = server.takeRequest()
        assertEquals("PUT /img/directory-shares/5", "${put.method} ${put.path}")
        assertEquals(
            """{"directoryPath":"books","accessMode":"PUBLIC","expiryMode":"CUSTOM","expiresAt":"2027-01-15T08:00:00Z"}""",
            put.body.readUtf8(),
        )
        // shareUrl is the server base without its trailing slash followed by sharePath.
        assertEquals("${server.url("/").toString().trimEnd('/')}/ds/t", saved.shareUrl)

        reply(share)
        api.saveDirectoryShare(null, "books", ShareAccessMode.PASSWORD, "1234", ShareExpiryMode.THIRTY_DAYS, 1_800_000_000_000)
        val post = server.takeRequest()
        assertEquals("POST /img/directory-shares", "${post.method} ${post.path}")
        val body = post.body.readUtf8()
        // PASSWORD mode sends the password, and THIRTY_DAYS sends no expiresAt even though an end
        // time is passed.
        assertTrue(body, body.contains("\"password\":\"1234\"") && !body.contains("expiresAt"))

        // No share yet: success without data.
        reply("""{"success":true,"data":null}""")
        assertNull(api.directoryShare("books"))
    }
}
