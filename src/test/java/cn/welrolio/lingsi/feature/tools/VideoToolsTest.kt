/*
 * Tests the video tools on the app's navigation graph. The GIF tool runs against routes answered
 * by the test server, while audio extraction and cancellation run on media3's Transformer after
 * HostCodecs.install. openPicking mounts the graph at a tool's route with a result registry that
 * answers every launch at once with a chosen file, so 选择视频 needs no real picker. clip writes a
 * real MOV with jcodec for the Transformer to read, and runUntil advances the main looper's clock
 * in steps so the Transformer's timed work moves on.
 */
package cn.welrolio.lingsi.feature.tools

import android.app.Activity
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.activity.compose.LocalActivityResultRegistryOwner
import androidx.activity.result.ActivityResultRegistry
import androidx.activity.result.ActivityResultRegistryOwner
import androidx.activity.result.contract.ActivityResultContract
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.core.app.ActivityOptionsCompat
import androidx.navigation.compose.rememberNavController
import cn.welrolio.lingsi.AppNavHost
import cn.welrolio.lingsi.HostCodecs
import cn.welrolio.lingsi.LocalContainer
import cn.welrolio.lingsi.NavScreenTest
import cn.welrolio.lingsi.Routes
import cn.welrolio.lingsi.core.ui.LingsiTheme
import cn.welrolio.lingsi.switchTab
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.PI
import kotlin.math.sin
import org.jcodec.api.transcode.AudioFrameWithPacket
import org.jcodec.api.transcode.PixelStore
import org.jcodec.api.transcode.SinkImpl
import org.jcodec.api.transcode.VideoFrameWithPacket
import org.jcodec.common.AudioFormat
import org.jcodec.common.Codec
import org.jcodec.common.Format
import org.jcodec.common.io.NIOUtils
import org.jcodec.common.model.AudioBuffer
import org.jcodec.common.model.ColorSpace
import org.jcodec.common.model.Packet
import org.jcodec.common.model.Picture
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.robolectric.Shadows.shadowOf

/** Video to GIF against the test server; media3's Transformer on the host's pass-through codecs. */
class VideoToolsTest : NavScreenTest() {
    @get:Rule
    val tmp = TemporaryFolder()

    @Test
    fun gifTaskSendsTheClipPollsAndShowsTheGifOrWhyItFailed() {
        // Task ids in creation order: the first start gets t1, the second t2.
        val ids = ArrayDeque(listOf("t1", "t2"))
        val polls = AtomicInteger()
        val gif = "$base/f/gif/t1/clip.gif"
        reply("POST /img/video-to-gif/tasks") { """{"success":true,"data":{"taskId":"${ids.removeFirst()}"}}""" }
        reply("GET /img/video-to-gif/tasks/t1") {
            // t1 is RUNNING on the first poll and SUCCESS from the second poll on, which makes
            // polls 2 when the GIF shows.
            if (polls.incrementAndGet() < 2) """{"success":true,"data":{"taskId":"t1","status":"RUNNING"}}"""
            else """{"success":true,"data":{"taskId":"t1","status":"SUCCESS","url":"$gif"}}"""
        }
        reply("GET /img/video-to-gif/tasks/t2") { """{"success":true,"data":{"taskId":"t2","status":"FAILED","message":"服务器无法解码该视频（clip.mp4）"}}""" }
        // 2048 zero bytes, shown as 2 KB.
        openPicking(Routes.VIDEO_GIF, tmp.newFile("clip.mp4").apply { writeBytes(ByteArray(2048)) })

        rule.onNodeWithText("选择视频").performClick()
        waitText("clip.mp4，2 KB")
        // The first text field is the start time; the sent startSeconds 1.5 comes from here.
        rule.onAllNodes(hasSetTextAction()).onFirst().performTextReplacement("1.5")
        rule.onNodeWithText("480px").performClick()
        rule.onNodeWithText("开始转换").performClick()
        waitText(gif)
        assertEquals(2, polls.get())
        // Captures each multipart part's name and the first line of its value, after any header
        // lines and the blank line; a filename clause is allowed for the file part.
        val fields = Regex("""name="(\w+)"(?:; filename="[^"]*")?\r\n(?:[^\r\n]+\r\n)*\r\n([^\r\n]*)""")
            .findAll(sent("POST /img/video-to-gif/tasks")!!.body.readUtf8()).associate { it.groupValues[1] to it.groupValues[2] }
        // durationSeconds 3 and fps 10 are not touched by the test, and width 480 comes from the
        // chip clicked above; the file part is left out.
        assertEquals(
            mapOf("uid" to container.session.uid, "startSeconds" to "1.5", "durationSeconds" to "3", "fps" to "10", "width" to "480"),
            fields - "file",
        )
        rule.onNodeWithText("复制链接").performScrollTo().performClick()
        assertEquals(gif, container.app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text.toString())

        // A task the server could not do: its message, and the old GIF is gone.
        rule.onNodeWithText("开始转换").performClick()
        waitText("转换失败：服务器无法解码该视频（clip.mp4）")
        assertTrue(rule.onAllNodesWithText(gif).fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun extractAudioRunsTheTransformerAndHandsTheResultToTheUploadQueue() {
        HostCodecs.install()
        openPicking(Routes.LOCAL_MEDIA, clip(seconds = 2))
        rule.onNodeWithText("选择视频").performClick()
        runUntil { shows("clip.mp4") }
        rule.onNodeWithText("提取音频（M4A）").performClick()
        rule.onNodeWithText("开始处理").performClick()
        runUntil { shows("完成：clip.m4a") }
        val out = staged().single { it.name.endsWith(".m4a") }
        // Bytes 4 to 7 of an ISO base media file hold the first box's type, ftyp for an MP4-family
        // file such as M4A.
        assertEquals("ftyp", String(out.readBytes(), 4, 4))

        rule.onNodeWithText("上传").performScrollTo().performClick()
        runUntil { sent("POST /img/upload") != null }
        assertTrue(sent("POST /img/upload")!!.body.readUtf8().contains("filename=\"clip.m4a\""))
        // After 上传, the navigation sits on the upload route.
        rule.runOnIdle { assertEquals(Routes.UPLOAD, nav.currentDestination?.route) }
    }

    @Test
    fun cancellingATranscodeStopsItQuietlyAndDropsItsFile() {
        HostCodecs.install()
        // A 30-second clip keeps the transcode busy long enough to cancel it while 处理中 shows.
        openPicking(Routes.LOCAL_MEDIA, clip(seconds = 30))
        rule.onNodeWithText("选择视频").performClick()
        runUntil { shows("clip.mp4") }
        rule.onNodeWithText("提取音频（M4A）").performClick()
        rule.onNodeWithText("开始处理").performClick()
        runUntil { shows("处理中") }
        rule.onNodeWithText("取消").performClick()
        waitText("开始处理")
        assertFalse(shows("处理失败") || shows("完成："))
        assertTrue(staged().isEmpty())
    }

    private fun shows(text: String) = rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    /** Runs the app until [done]; the Transformer's threads wait on the looper clock, so it moves on too (a minute at most). */
    private fun runUntil(done: () -> Boolean) {
        // 600 rounds of 100 ms of looper time allow 60 s of media time, with 50 ms of real sleep
        // per round for the other threads.
        repeat(600) {
            if (done()) return
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            rule.waitForIdle()
        }
        // Checked once more so that a timeout fails with this message.
        assertTrue("the screen never got there", done())
    }

    /**
     * listFiles gives null when the folder does not exist, which counts as empty.
     */
    private fun staged() = File(container.app.cacheDir, "staging").listFiles().orEmpty().toList()

    /** The app's navigation graph at [route] over the tools tab, with a photo picker that hands back [picked] each time. */
    private fun openPicking(route: String, picked: File) {
        val picker = object : ActivityResultRegistryOwner {
            override val activityResultRegistry = object : ActivityResultRegistry() {
                // Ignores the contract and the input, and answers right away with RESULT_OK and
                // the file's Uri as the data.
                override fun <I, O> onLaunch(requestCode: Int, contract: ActivityResultContract<I, O>, input: I, options: ActivityOptionsCompat?) {
                    dispatchResult(requestCode, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
                }
            }
        }
        rule.setContent {
            LingsiTheme {
                CompositionLocalProvider(LocalContainer provides container, LocalActivityResultRegistryOwner provides picker) {
                    // Stored in the inherited nav so the tests can read the current route.
                    nav = rememberNavController()
                    AppNavHost(nav, container.session, container.settings, container.uploads, container.api)
                }
            }
        }
        // The tools tab comes first, so the tool's route is pushed on top of it.
        rule.runOnIdle { nav.switchTab(Routes.TOOLS); nav.navigate(route) }
    }

    /** A [seconds]-long 64×48 H.264 clip with an 8 kHz PCM sound track, written by jcodec. */
    private fun clip(seconds: Int): File {
        val file = tmp.newFile("clip.mp4")
        val channel = NIOUtils.writableChannel(file)
        // MOV with H.264 video and PCM audio; init comes before any frame is written.
        val sink = SinkImpl.createWithStream(channel, Format.MOV, Codec.H264, Codec.PCM).apply { init() }
        val rate = 8000
        // 800 samples, a tenth of a second of audio to go with each video frame.
        val n = rate / 10
        // Ten frames a second: clip(2) writes 20 video frames and 16000 audio samples, each
        // frame's luma plane filled with a value 4 higher than the last so the frames differ.
        repeat(seconds * 10) { i ->
            val picture = Picture.create(64, 48, ColorSpace.YUV420J).apply { getPlaneData(0).fill((i * 4 - 128).toByte()) }
            // Timestamp i on a timescale of 10 with duration 1 puts frame i at i/10 s; every frame
            // is a key frame.
            sink.outputVideoFrame(VideoFrameWithPacket(Packet.createPacket(null, i.toLong(), 10, 1, i.toLong(), Packet.FrameType.KEY, null), PixelStore.LoanerPicture(picture, 1)))
            val pcm = ByteBuffer.allocate(n * 2).order(ByteOrder.LITTLE_ENDIAN)
            // A 440 Hz tone at amplitude 8000; counting samples as i*n+s keeps the phase
            // continuous from one frame to the next.
            repeat(n) { s -> pcm.putShort((sin((i * n + s) * 2 * PI * 440 / rate) * 8000).toInt().toShort()) }
            // Flip so the buffer is read from its start up to the written samples.
            pcm.flip()
            // Audio timestamps count samples: pts i*n on a timescale of rate, n samples long.
            sink.outputAudioFrame(AudioFrameWithPacket(AudioBuffer(pcm, AudioFormat.MONO_S16_LE(rate), n), Packet.createPacket(null, (i * n).toLong(), rate, n.toLong(), i.toLong(), Packet.FrameType.KEY, null)))
        }
        sink.finish()
        channel.close()
        return file
    }
}
