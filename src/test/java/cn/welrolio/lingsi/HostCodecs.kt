package cn.welrolio.lingsi

import android.media.MediaCodecInfo.CodecCapabilities
import android.media.MediaCodecInfo.CodecProfileLevel
import android.media.MediaCrypto
import android.media.MediaFormat
import android.view.Surface
import java.nio.ByteBuffer
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList

/**
 * STAND-IN for a device's media codecs, which Robolectric lacks (the host's part; media3 itself is real):
 * H.264 and raw-audio decoders, H.264 and AAC encoders, listed in ShadowMediaCodecList; ShadowMediaCodec runs
 * each as a pass-through (output = input), so media3's Transformer opens them as on a phone. Used by AppHost
 * and the video tests.
 */
object HostCodecs {
    fun install() {
        listOf("video/avc" to false, "audio/raw" to false, "video/avc" to true, "audio/mp4a-latm" to true).forEach { (mime, encoder) ->
            val caps = MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                .setMediaFormat(MediaFormat().apply { setString(MediaFormat.KEY_MIME, mime) }).setIsEncoder(encoder)
            if (mime.startsWith("video/")) {
                caps.setColorFormats(intArrayOf(CodecCapabilities.COLOR_FormatSurface, CodecCapabilities.COLOR_FormatYUV420Flexible))
                    .setProfileLevels(arrayOf(CodecProfileLevel().apply { profile = CodecProfileLevel.AVCProfileHigh; level = CodecProfileLevel.AVCLevel51 }))
            }
            val name = "host.${if (encoder) "encoder" else "decoder"}.$mime"
            ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(name).setIsEncoder(encoder).setCapabilities(caps.build()).build())
            val codec = object : ShadowMediaCodec.CodecConfig.Codec {
                override fun process(input: ByteBuffer, output: ByteBuffer) { output.put(input) }

                // An AAC encoder states its AudioSpecificConfig (AAC-LC, rate index, channels) in its output format.
                override fun onConfigured(format: MediaFormat, surface: Surface?, crypto: MediaCrypto?, flags: Int) {
                    if (mime != "audio/mp4a-latm") return
                    val rates = intArrayOf(96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350)
                    val config = (2 shl 11) or (rates.indexOf(format.getInteger(MediaFormat.KEY_SAMPLE_RATE)) shl 7) or
                        (format.getInteger(MediaFormat.KEY_CHANNEL_COUNT) shl 3)
                    format.setByteBuffer("csd-0", ByteBuffer.wrap(byteArrayOf((config shr 8).toByte(), config.toByte())))
                }
            }
            val config = ShadowMediaCodec.CodecConfig(512 * 1024, 512 * 1024, codec)
            if (encoder) ShadowMediaCodec.addEncoder(name, config) else ShadowMediaCodec.addDecoder(name, config)
        }
    }
}
