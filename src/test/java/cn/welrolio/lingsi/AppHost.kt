package cn.welrolio.lingsi

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.graphics.Canvas
import android.graphics.Color
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import androidx.activity.compose.setContent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.startup.InitializationProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.platform.app.InstrumentationRegistry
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
 * Steps, separated by ';': `click:TEXT` (the control's click action, wherever it is, also scrolled out of a row;
 * a disabled control is left alone), `tap:N` (the N-th control that takes a click, from 0), `scroll:TEXT` (the
 * screen's list until TEXT shows, then up to the screen's upper third),
 * `toggle:N` (the N-th checkbox or switch on the screen, from 0),
 * `type:FIELD=VALUE` (VALUE `@FILE` waits for that file and types its first line), `wait:SECONDS`, `back`,
 * `pick:FILE[,FILE]` (answers the pending system picker with those files), `share:FILE[,FILE]` (another app
 * shares them: ACTION_SEND / ACTION_SEND_MULTIPLE to MainActivity), `clip:TEXT` (puts TEXT on the clipboard),
 * `signin:EMAIL=@FILE` (email-code sign-in), `go:ROUTE` (the navigation graph alone, at ROUTE).
 * The compose clock moves on with the time the host waits, so the app's timers (countdowns, polling) run, and
 * the services the app starts run too ([HostServices]). Once the activity finishes, the host stops.
 * A device's media codecs come from [HostCodecs] (pass-through), so media3's Transformer can open them.
 * The screen is 320dp wide: under Robolectric a dialog wider than the platform's preferred dialog width (320dp,
 * as a text field's dialog is) never lets Compose get idle on a wider screen.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w320dp-h640dp-xhdpi")
class AppHost {
    // A queued test dispatcher, so that effects resume on the main thread after network calls, as on a device.
    @OptIn(androidx.compose.ui.test.ExperimentalTestApi::class)
    @get:Rule
    val rule = createEmptyComposeRule(StandardTestDispatcher())
    private lateinit var activity: Activity
    private val services = HostServices()

    @Test
    fun run() {
        Robolectric.setupContentProvider(InitializationProvider::class.java)
        HostCodecs.install()
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            scenario.onActivity { activity = it }
            settle(3)
            var open = printScreen("start")
            for (step in System.getProperty("host.steps").orEmpty().split(';').map(String::trim).filter(String::isNotEmpty)) {
                if (!open) break
                val (verb, arg) = step.split(':', limit = 2).let { it[0] to it.getOrElse(1) { "" } }
                when (verb) {
                    "click" -> rule.onAllNodesWithTextOrLabel(arg).onFirst().clickAction()
                    "tap" -> rule.onAllNodes(hasClickAction())[arg.toInt()].clickAction()
                    "scroll" -> scrollTo(hasText(arg, substring = true) or androidx.compose.ui.test.hasContentDescription(arg))
                    "pick" -> scenario.onActivity { a ->
                        val shadow = shadowOf(a)
                        val asked = generateSequence { shadow.nextStartedActivityForResult }
                            .lastOrNull { it.intent.action != "android.content.pm.action.REQUEST_PERMISSIONS" } ?: error("no picker is open")
                        val uris = arg.split(',').map { Uri.fromFile(File(it.trim())) }
                        val answer = Intent().setData(uris.first()).apply {
                            clipData = ClipData.newRawUri(null, uris.first()).also { clip -> uris.drop(1).forEach { clip.addItem(ClipData.Item(it)) } }
                        }
                        shadow.receiveResult(asked.intent, Activity.RESULT_OK, answer)
                    }
                    "share" -> scenario.onActivity { a ->
                        val uris = arg.split(',').map { Uri.fromFile(File(it.trim())) }
                        val intent = Intent(a, MainActivity::class.java).setType("*/*")
                        if (uris.size == 1) intent.setAction(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, uris[0])
                        else intent.setAction(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(Intent.EXTRA_STREAM, ArrayList(uris))
                        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(a, intent)
                    }
                    "clip" -> scenario.onActivity { a ->
                        a.getSystemService(ClipboardManager::class.java)!!.setPrimaryClip(ClipData.newPlainText("host", arg))
                    }
                    "toggle" -> rule.onAllNodes(isToggleable())[arg.toInt()].performClick()
                    "type" -> {
                        val (field, value) = arg.split('=', limit = 2).let { it[0] to it[1] }
                        rule.onAllNodes(hasSetTextAction() and hasText(field, substring = true)).onFirst()
                            .performTextReplacement(if (value.startsWith("@")) waitForFile(value.drop(1)) else value)
                    }
                    "wait" -> settle(arg.toInt())
                    "back" -> scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
                    // The navigation graph alone, opened at ROUTE.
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
                open = printScreen(step)
            }
            shot(activity.window.decorView)
        }
    }

    /**
     * Nodes showing [text] that take a click (a button before a title of the same text; a tab or chip before a
     * button, so `click:文件` is the tab also on the upload page, whose panel has a 文件 button), else any showing it.
     */
    private fun androidx.compose.ui.test.junit4.ComposeTestRule.onAllNodesWithTextOrLabel(text: String) =
        onAllNodes((hasText(text) or androidx.compose.ui.test.hasContentDescription(text)) and hasClickAction() and androidx.compose.ui.test.isSelectable())
            .takeIf { it.fetchSemanticsNodes().isNotEmpty() }
            ?: onAllNodes((hasText(text) or androidx.compose.ui.test.hasContentDescription(text)) and hasClickAction())
            .takeIf { it.fetchSemanticsNodes().isNotEmpty() }
            ?: onAllNodes(hasText(text) or androidx.compose.ui.test.hasContentDescription(text), useUnmergedTree = true)

    /**
     * The click action itself (no touch), so a control scrolled out of its row's sight still takes it; a disabled
     * control is left alone, as a touch would leave it.
     */
    private fun SemanticsNodeInteraction.clickAction() {
        val config = fetchSemanticsNode().config
        if (config.contains(SemanticsProperties.Disabled)) return println("==== disabled: ${config.getOrNull(SemanticsProperties.Text)?.joinToString() ?: ""}")
        if (config.contains(SemanticsActions.OnClick)) performSemanticsAction(SemanticsActions.OnClick) else performClick()
    }

    /**
     * Scrolls the screen's lists down, a page at a time, until a node matching [target] is there, then brings it
     * into view. Step by step with the host's clock moving, as the lists scroll in coroutines on its dispatcher.
     */
    private fun scrollTo(target: SemanticsMatcher) {
        repeat(60) {
            rule.onAllNodes(target).fetchSemanticsNodes().firstOrNull()?.let { node ->
                // The found row goes up to the screen's upper third, through its own list (no performScrollTo,
                // which never returns under the host's dispatcher).
                val screen = generateSequence(node) { it.parent }.last().size.height
                val list = generateSequence(node.parent) { it.parent }.firstOrNull { it.config.contains(SemanticsActions.ScrollBy) }
                val dy = node.positionInRoot.y - screen / 3f
                if (list != null && dy > 0) rule.onAllNodes(SemanticsMatcher("list") { it.id == list.id }).onFirst()
                    .performSemanticsAction(SemanticsActions.ScrollBy) { it(0f, dy) }
                return settle(1)
            }
            val lists = rule.onAllNodes(hasScrollAction())
            lists.fetchSemanticsNodes().forEachIndexed { i, n ->
                lists[i].performSemanticsAction(SemanticsActions.ScrollBy) { it(0f, n.size.height * 0.8f) }
            }
            settle(1)
        }
        error("nothing scrolls to ${target.description}")
    }

    /** Lets the app's main thread and its network calls run for about [seconds]; its clocks move on too (delays, snackbars). */
    private fun settle(seconds: Int) {
        repeat(seconds * 10) {
            Thread.sleep(100)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            services.run()
            rule.mainClock.advanceTimeBy(100)
            rule.waitForIdle()
        }
    }

    private fun waitForFile(path: String): String {
        val f = File(path)
        repeat(600) { if (f.exists() && f.readText().isNotBlank()) return f.readLines().first().trim(); settle(0); Thread.sleep(100) }
        error("no $path")
    }

    /** Prints the screen's texts and the app's notifications (title · text), as a status bar shows them; false once the app has closed. */
    private fun printScreen(title: String): Boolean {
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
        activity.getSystemService(NotificationManager::class.java)!!.activeNotifications.forEach {
            println("==== notification: ${it.notification.extras.getCharSequence(Notification.EXTRA_TITLE)} · ${it.notification.extras.getCharSequence(Notification.EXTRA_TEXT)}")
        }
        if (activity.isFinishing) println("==== the app has closed (MainActivity finished); no further steps")
        return !activity.isFinishing
    }

    /**
     * Draws the activity and, centred and dimmed behind, every other window (dialogs) into a PNG. Nothing draws the
     * screen between steps, so the first draw only starts each loaded image's crossfade (at alpha 0); the picture is
     * the draw a second later.
     */
    @Suppress("UNCHECKED_CAST")
    private fun shot(decor: View) {
        val bmp = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        decor.draw(canvas)
        settle(1)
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
