package cn.welrolio.lingsi

import android.app.Service
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/**
 * Android's part for the services the app starts (Robolectric only records the intent), as [AppHost] does it:
 * each asked-for service is created and gets its start command, and is destroyed once it has stopped itself.
 */
class HostServices {
    /** The services created and not yet stopped. */
    val running = mutableListOf<ServiceController<Service>>()

    fun run() {
        running.removeAll { c -> shadowOf(c.get()).isStoppedBySelf.also { if (it) c.destroy() } }
        val app = shadowOf(RuntimeEnvironment.getApplication())
        generateSequence { app.nextStartedService }.forEach { intent ->
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(intent.component!!.className) as Class<Service>
            val service = running.firstOrNull { it.get().javaClass == type }
                ?: Robolectric.buildService(type, intent).create().also { running += it }
            service.withIntent(intent).startCommand(0, 1)
        }
    }
}
