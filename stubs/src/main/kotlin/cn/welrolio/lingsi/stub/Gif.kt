// Video → animated GIF for /img/video-to-gif/tasks: jcodec (pure Java, MP4/H.264) decodes the clip,
// the JDK's ImageIO GIF writer writes the frames.
package cn.welrolio.lingsi.stub

import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import javax.imageio.IIOImage
import javax.imageio.ImageIO
import javax.imageio.ImageTypeSpecifier
import javax.imageio.metadata.IIOMetadataNode
import org.jcodec.api.FrameGrab
import org.jcodec.common.io.ByteBufferSeekableByteChannel
import org.jcodec.scale.AWTUtil

object Gif {
    /** Frames of [video] from [start] for [duration] s, [fps] a second, [width] wide (aspect kept), as a looping GIF. */
    fun fromVideo(video: ByteArray, start: Double, duration: Int, fps: Int, width: Int): ByteArray {
        val grab = FrameGrab.createFrameGrab(ByteBufferSeekableByteChannel.readFromByteBuffer(ByteBuffer.wrap(video)))
        grab.seekToSecondPrecise(start)
        val frames = mutableListOf<BufferedImage>()
        var next = start
        while (next < start + duration) {
            val frame = grab.nativeFrameWithMetadata ?: break
            // A frame stands for the time from its timestamp on; it is taken for each sampling point it covers.
            while (next < frame.timestamp + frame.duration && next < start + duration) {
                if (next >= frame.timestamp - 1e-6) frames += scale(AWTUtil.toBufferedImage(frame.picture), width)
                next += 1.0 / fps
            }
        }
        if (frames.isEmpty()) error("起始时间之后没有画面")
        return write(frames, 100 / fps)
    }

    private fun scale(src: BufferedImage, width: Int): BufferedImage {
        val height = maxOf(1, Math.round(src.height * width.toDouble() / src.width).toInt())
        return BufferedImage(width, height, BufferedImage.TYPE_INT_RGB).apply {
            createGraphics().apply {
                setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR)
                drawImage(src, 0, 0, width, height, null)
                dispose()
            }
        }
    }

    /** An animated GIF, [delay] hundredths of a second a frame, looping for ever (NETSCAPE2.0 extension). */
    private fun write(frames: List<BufferedImage>, delay: Int): ByteArray {
        val writer = ImageIO.getImageWritersByFormatName("gif").next()
        val out = ByteArrayOutputStream()
        ImageIO.createImageOutputStream(out).use { ios ->
            writer.output = ios
            writer.prepareWriteSequence(null)
            frames.forEachIndexed { i, frame ->
                val meta = writer.getDefaultImageMetadata(ImageTypeSpecifier.createFromRenderedImage(frame), null)
                val format = meta.nativeMetadataFormatName
                val root = meta.getAsTree(format) as IIOMetadataNode
                root.appendChild(IIOMetadataNode("GraphicControlExtension").apply {
                    setAttribute("disposalMethod", "none"); setAttribute("userInputFlag", "FALSE")
                    setAttribute("transparentColorFlag", "FALSE"); setAttribute("delayTime", delay.toString())
                    setAttribute("transparentColorIndex", "0")
                })
                if (i == 0) root.appendChild(IIOMetadataNode("ApplicationExtensions").apply {
                    appendChild(IIOMetadataNode("ApplicationExtension").apply {
                        setAttribute("applicationID", "NETSCAPE"); setAttribute("authenticationCode", "2.0")
                        userObject = byteArrayOf(1, 0, 0)
                    })
                })
                meta.setFromTree(format, root)
                writer.writeToSequence(IIOImage(frame, null, meta), null)
            }
            writer.endWriteSequence()
        }
        writer.dispose()
        return out.toByteArray()
    }
}
