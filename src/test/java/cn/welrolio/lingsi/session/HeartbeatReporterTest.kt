/*
 * Drives HeartbeatReporter on virtual time with four state flows (foreground, uploading, consent,
 * account). Each call of the send lambda is recorded as (whole seconds, offline flag), and the
 * full list is compared at the end.
 */
package cn.welrolio.lingsi.session

import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.test.advanceTimeBy
import kotlinx.coroutines.test.currentTime
import kotlinx.coroutines.test.runCurrent
import kotlinx.coroutines.test.runTest
import org.junit.Assert.assertEquals
import org.junit.Test

@OptIn(ExperimentalCoroutinesApi::class)
class HeartbeatReporterTest {

    @Test
    fun beatsEvery30sWhileConsentedAndInUseThenOnceOfflineAndAgainOnAnAccountChange() = runTest {
        val foreground = MutableStateFlow(true)
        val uploading = MutableStateFlow(false)
        val consented = MutableStateFlow(false)
        val account = MutableStateFlow<String?>(null)
        val sent = mutableListOf<Pair<Long, Boolean>>()
        // Only the first send throws.
        var down = true
        HeartbeatReporter(backgroundScope) { offline ->
            sent += currentTime / 1000 to offline
            // The first beat fails; that must not stop the next ones.
            if (down) { down = false; error("offline network") }
        }.start(foreground, uploading, consented, account)

        advanceTimeBy(60_000)
        consented.value = true
        advanceTimeBy(61_000)
        foreground.value = false
        advanceTimeBy(100_000)
        uploading.value = true
        runCurrent()
        account.value = "a@b.c_tok"
        advanceTimeBy(31_000)

        // Nothing is sent before consent at 60 s. Then a beat comes at once, and its failure is
        // swallowed, followed by beats at 90 and 120. Leaving the foreground at 121 s sends one
        // offline beat, and then nothing until uploading starts at 221 s. That brings a beat, the
        // account change at the same second brings another, and 251 is the next 30 s tick.
        assertEquals(
            listOf(60L to false, 90L to false, 120L to false, 121L to true, 221L to false, 221L to false, 251L to false),
            sent,
        )
    }
}
