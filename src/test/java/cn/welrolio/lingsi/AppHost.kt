package cn.welrolio.lingsi

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import androidx.activity.compose.setContent
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeUp
import androidx.compose.ui.test.performTextReplacement
import androidx.startup.InitializationProvider
import androidx.test.core.app.ActivityScenario
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration
import kotlinx.coroutines.test.StandardTestDispatcher

/**
 * The app's host on this machine; not a test, and the test command does not run it (README: "Start the app").
 * It does what Android would: LingsiApplication and MainActivity start under Robolectric, with the manifest's
 * content providers (androidx.startup), pointed at the server that -Dlingsi.baseUrl names. It lets the app run,
 * carries out the steps a person gives in -Dhost.steps, prints the texts on the screen after each step and
 * writes a PNG of the screen (-Dhost.shot, default target/app.png).
 * Steps, separated by ';': `click:TEXT`, `scroll:TEXT` (the first scrolling list, to the row showing TEXT), `toggle:N` (the N-th checkbox or switch on the screen, from 0),
 * `type:FIELD=VALUE` (VALUE `@FILE` waits for that file and types its first line), `wait:SECONDS`, `back`,
 * `signin:EMAIL=@FILE` (email-code sign-in), `go:ROUTE` (the navigation graph alone, at ROUTE).
 * The compose clock moves on with the time the host waits, so the app's timers (countdowns, polling) run.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class AppHost {
    // A queued test dispatcher, so that effects resume on the main thread after network calls, as on a device.
    @OptIn(androidx.compose.ui.test.ExperimentalTestApi::class)
    @get:Rule
    val rule = createEmptyComposeRule(StandardTestDispatcher())

    @Test
    fun run() {
        Robolectric.setupContentProvider(InitializationProvider::class.java)
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            settle(3)
            printScreen("start")
            System.getProperty("host.steps").orEmpty().split(';').map(String::trim).filter(String::isNotEmpty).forEach { step ->
                val (verb, arg) = step.split(':', limit = 2).let { it[0] to it.getOrElse(1) { "" } }
                when (verb) {
                    "click" -> rule.onAllNodesWithTextOrLabel(arg).onFirst().performClick()
                    "toggle" -> rule.onAllNodes(isToggleable())[arg.toInt()].performClick()
                    // Swipes the first scrolling list up (slowly, a quarter screen at a time) until a row showing TEXT is there (12 swipes at most).
                    "scroll" -> repeat(12) {
                        if (rule.onAllNodes(hasText(arg, substring = true)).fetchSemanticsNodes().isEmpty()) {
                            rule.onAllNodes(androidx.compose.ui.test.hasScrollAction()).onFirst().performTouchInput { swipeUp(bottom * 0.7f, bottom * 0.45f, 800) }
                            settle(1)
                        }
                    }
                    "type" -> {
                        val (field, value) = arg.split('=', limit = 2).let { it[0] to it[1] }
                        rule.onAllNodes(hasSetTextAction() and hasText(field, substring = true)).onFirst()
                            .performTextReplacement(if (value.startsWith("@")) waitForFile(value.drop(1)) else value)
                    }
                    "wait" -> settle(arg.toInt())
                    "back" -> scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
                    // Pages whose entries are not in the build yet: the navigation graph alone, opened at ROUTE.
                    "go" -> scenario.onActivity { a ->
                        a.setContent {
                            cn.welrolio.lingsi.core.ui.LingsiTheme {
                                androidx.compose.runtime.CompositionLocalProvider(LocalContainer provides a.container) {
                                    val nav = androidx.navigation.compose.rememberNavController()
                                    AppNavHost(nav, a.container.session, a.container.settings, a.container.uploads, a.container.api)
                                    androidx.compose.runtime.LaunchedEffect(arg) { nav.navigate(arg) }
                                }
                            }
                        }
                    }
                    // Signs in by email code through the session (EMAIL=@FILE waits for the code in FILE).
                    "signin" -> scenario.onActivity { a ->
                        val (email, code) = arg.split('=', limit = 2).let { it[0] to it[1] }
                        kotlinx.coroutines.runBlocking { a.container.session.sendCode(email); a.container.session.login(email, waitForFile(code.drop(1))) }
                    }
                    else -> error("unknown step $step")
                }
                settle(2)
                printScreen(step)
            }
            scenario.onActivity { shot(it.window.decorView) }
        }
    }

    /** Nodes showing [text] that take a click (a button before a title of the same text), else any showing it. */
    private fun androidx.compose.ui.test.junit4.ComposeTestRule.onAllNodesWithTextOrLabel(text: String) =
        onAllNodes((hasText(text) or androidx.compose.ui.test.hasContentDescription(text)) and hasClickAction())
            .takeIf { it.fetchSemanticsNodes().isNotEmpty() }
            ?: onAllNodes(hasText(text) or androidx.compose.ui.test.hasContentDescription(text), useUnmergedTree = true)

    /** Lets the app's main thread and its network calls run for about [seconds]; its clocks move on too (delays, snackbars). */
    private fun settle(seconds: Int) {
        repeat(seconds * 10) {
            Thread.sleep(100)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            rule.mainClock.advanceTimeBy(100)
            rule.waitForIdle()
        }
    }

    private fun waitForFile(path: String): String {
        val f = File(path)
        repeat(600) { if (f.exists() && f.readText().isNotBlank()) return f.readLines().first().trim(); settle(0); Thread.sleep(100) }
        error("no $path")
    }

    private fun printScreen(title: String) {
        println("==== screen after: $title")
        rule.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().forEach { root ->
            val texts = mutableListOf<String>()
            fun walk(n: SemanticsNode) {
                n.config.getOrNull(SemanticsProperties.EditableText)?.let { texts += "[${it.text}]" }
                n.config.getOrNull(SemanticsProperties.Text)?.forEach { texts += it.text }
                n.children.forEach(::walk)
            }
            walk(root)
            println(texts.joinToString(" | "))
        }
    }

    /** Draws the activity and, centred and dimmed behind, every other window (dialogs) into a PNG. */
    @Suppress("UNCHECKED_CAST")
    private fun shot(decor: View) {
        val bmp = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        decor.draw(canvas)
        val wmg = Class.forName("android.view.WindowManagerGlobal")
        val views = wmg.getDeclaredField("mViews").apply { isAccessible = true }
            .get(wmg.getMethod("getInstance").invoke(null)) as List<View>
        for (v in ArrayList(views)) {
            if (v === decor || !v.isShown) continue
            canvas.drawColor(Color.argb(0x66, 0, 0, 0))
            val lp = v.layoutParams as? WindowManager.LayoutParams
            val centred = lp != null && (lp.gravity == 0 || lp.gravity and Gravity.CENTER == Gravity.CENTER)
            canvas.save()
            if (centred) canvas.translate((decor.width - v.width) / 2f, (decor.height - v.height) / 2f)
            else if (lp != null && lp.gravity and Gravity.BOTTOM == Gravity.BOTTOM) canvas.translate(0f, (decor.height - v.height).toFloat())
            v.draw(canvas)
            canvas.restore()
        }
        val out = File(System.getProperty("host.shot", "target/app.png"))
        out.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("==== screenshot: ${out.absolutePath}")
    }
}
