/*
 * Follows one SessionStore through a first run, a login, a restart and a forced logout. Stores are
 * built over fresh SecureStore instances on the same app, so each new store can only see what was
 * persisted. Replies are queued on the ServerTestBase server, and the recorded requests show which
 * credential the profile fetch sent. A 401 with common.login.required ends the session but keeps
 * the install uid and the last email.
 */
package cn.welrolio.lingsi.session

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import cn.welrolio.lingsi.core.network.ServerTestBase
import cn.welrolio.lingsi.core.storage.SecureStore
import cn.welrolio.lingsi.core.ui.ToastCenter
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.test.runCurrent
import kotlinx.coroutines.test.runTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@OptIn(ExperimentalCoroutinesApi::class)
@RunWith(RobolectricTestRunner::class)
class SessionStoreTest : ServerTestBase() {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Test
    fun sessionIsKeptAcrossRestartsUntilTheServerAsksForLogin() = runTest {
        val toast = ToastCenter(app)
        val store = SessionStore(SecureStore(app), toast, backgroundScope)
        // "android_" followed by 36 hex digits or dashes, the length of a UUID string.
        assertTrue(store.uid.matches(Regex("android_[0-9a-f-]{36}")))
        // Asking with no session returns false and flags the login request.
        assertFalse(store.requireLogin())
        assertTrue(store.current.loginRequested)

        reply("""{"success":true}""", 200, "Set-Cookie" to "id_info=a@b.c_tok; Path=/")
        reply("""{"success":true,"email":"a@b.c","detail":{"isActiveVip":true}}""")
        store.login("a@b.c", "123456")
        assertTrue(store.requireLogin())
        with(store.current) {
            // generation is turned into a string only so it fits the list; the first login gives
            // 1.
            assertEquals(listOf("a@b.c_tok", "a@b.c", "1"), listOf(idInfo, email, "$generation"))
            assertTrue(isVip && !loginRequested)
        }
        // Skips the login request so the next one read is the profile fetch.
        server.takeRequest()
        // The profile is fetched with the new credential.
        assertTrue(server.takeRequest().getHeader("Cookie")!!.startsWith("id_info=a@b.c_tok"))

        // A restart restores the session under the same install uid.
        val restarted = SessionStore(SecureStore(app), toast, backgroundScope)
        assertEquals(listOf(store.uid, "a@b.c_tok", "a@b.c"), listOf(restarted.uid, restarted.current.idInfo, restarted.current.email))

        // The server no longer knows the credential: the session ends, with a toast and the login page.
        reply("""{"success":false,"code":"common.login.required"}""", 401)
        restarted.refreshProfile()
        // Runs pending coroutines on the test scheduler so the work started by the 401 finishes
        // before the checks.
        runCurrent()
        with(restarted.current) {
            assertNull(idInfo)
            // Ending the session leaves generation at 1.
            assertTrue(loginRequested && generation == 1)
        }
        assertEquals("登录已失效，请重新登录", toast.messages.first())
        // The uid and the last email outlive the session.
        val later = SessionStore(SecureStore(app), toast, backgroundScope)
        assertEquals(listOf(store.uid, null, "a@b.c"), listOf(later.uid, later.current.idInfo, later.current.lastLoginEmail))
    }
}
