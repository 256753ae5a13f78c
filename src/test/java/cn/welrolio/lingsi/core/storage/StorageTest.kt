/*
 * Checks that AppSettings and SecureStore persist values: a new instance over the same Application
 * reads what an earlier one wrote. AppSettings exposes each setting with value, flow and set, and
 * derives copyFormat from the stored copyFormatName.
 */
package cn.welrolio.lingsi.core.storage

import cn.welrolio.lingsi.core.links.LinkFormat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class StorageTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun settingsAreKeptAcrossInstancesAndMapTheCopyFormat() {
        // Defaults: privacy not accepted, and the copy format URL.
        val settings = AppSettings(app)
        assertFalse(settings.privacyAccepted.value)
        assertEquals(LinkFormat.URL, settings.copyFormat)

        settings.privacyAccepted.set(true)
        settings.uploadDirectory.set("books")
        settings.lastAppUpdateCheck.set(1234L)
        settings.copyFormatName.set(LinkFormat.MARKDOWN.name)
        // set updates the flow at once, on the same instance.
        assertEquals("books", settings.uploadDirectory.flow.value)

        // A new instance reads the stored values back, including the Markdown format mapped from
        // its stored name.
        val reopened = AppSettings(app)
        assertEquals(true, reopened.privacyAccepted.flow.value)
        assertEquals("books", reopened.uploadDirectory.value)
        assertEquals(1234L, reopened.lastAppUpdateCheck.value)
        assertEquals(LinkFormat.MARKDOWN, reopened.copyFormat)
        // A stored name no LinkFormat has any more falls back to URL.
        reopened.copyFormatName.set("GONE")
        assertEquals(LinkFormat.URL, AppSettings(app).copyFormat)
    }

    @Test
    fun secureStoreKeepsAndRemovesValuesAcrossInstances() {
        // Every step uses a new SecureStore, so both set and remove must persist beyond a single
        // instance.
        SecureStore(app).set("login_id_info", "abc")
        assertEquals("abc", SecureStore(app).get("login_id_info"))
        SecureStore(app).remove("login_id_info")
        assertNull(SecureStore(app).get("login_id_info"))
    }
}
