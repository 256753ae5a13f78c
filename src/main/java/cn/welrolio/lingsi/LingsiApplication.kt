/*
 * Builds the app-wide container at process start, then starts the upload foreground service
 * whenever any upload turns active, and feeds the heartbeat flows for foreground state, active
 * uploads, consent and account. It also supplies Coil's image loader using the container's HTTP
 * client.
 */
package cn.welrolio.lingsi

import android.app.Application
import android.os.Build
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ProcessLifecycleOwner
import cn.welrolio.lingsi.feature.upload.UploadForegroundService
import coil.ImageLoader
import coil.ImageLoaderFactory
import coil.decode.GifDecoder
import coil.decode.ImageDecoderDecoder
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

class LingsiApplication : Application(), ImageLoaderFactory {
    lateinit var container: AppContainer
        private set

    override fun onCreate() {
        super.onCreate()
        // Must run first: every later step reads container, and reading a lateinit before
        // assignment throws.
        container = AppContainer(this)
        // The channel exists before the collector below can start the service.
        UploadForegroundService.createChannel(this)
        container.scope.launch {
            // With distinctUntilChanged, start is called only on an idle-to-busy change; becoming
            // idle triggers nothing here.
            container.uploads.items
                .map { list -> list.any { it.isActive } }
                .distinctUntilChanged()
                .collect { busy ->
                    if (busy) UploadForegroundService.start(this@LingsiApplication)
                }
        }
        container.heartbeat.start(
            foreground = ProcessLifecycleOwner.get().lifecycle.currentStateFlow
                .map { it.isAtLeast(Lifecycle.State.STARTED) },
            uploading = container.uploads.items
                .map { list -> list.any { it.isActive } },
            consented = container.settings.privacyAccepted.flow,
            account = container.session.state.map { it.idInfo },
        )
    }

    override fun newImageLoader(): ImageLoader = ImageLoader.Builder(this)
        .okHttpClient { container.imageHttp }
        .components {
            // ImageDecoder needs API 28, so older devices use GifDecoder for animated images.
            add(if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) ImageDecoderDecoder.Factory() else GifDecoder.Factory())
        }
        .crossfade(true)
        .build()
}
