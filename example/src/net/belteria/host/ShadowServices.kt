package net.belteria.host

import android.app.Service
import android.content.ComponentName
import android.content.Intent
import android.content.ServiceConnection
import android.os.Handler
import android.os.Looper
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowContextImpl

/**
 * Android's part for the app's own services, which Robolectric leaves out: startService creates
 * the service once and delivers onStartCommand, bindService creates it as needed and hands its
 * binder to the connection, unbindService and stopService end it. Calls arrive on the main looper,
 * as on a device. Registered in robolectric.properties.
 */
@Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
class ShadowServices : ShadowContextImpl() {
    @Implementation
    override fun startService(intent: Intent): ComponentName? {
        val component = intent.component ?: return super.startService(intent)
        services { pending.getOrPut(component) { mutableListOf() }.add(intent) }
        post { deliverStarts(component) }
        return component
    }

    @Implementation
    override fun bindService(intent: Intent, conn: ServiceConnection, flags: Int): Boolean {
        val component = intent.component ?: return super.bindService(intent, conn, flags)
        post {
            deliverStarts(component)
            val binder = controller(component, intent).get().onBind(intent)
            bound[conn] = component
            conn.onServiceConnected(component, binder)
        }
        return true
    }

    @Implementation
    override fun unbindService(conn: ServiceConnection) {
        val component = services { bound.remove(conn) } ?: return super.unbindService(conn)
        running[component]?.get()?.onUnbind(Intent().setComponent(component))
    }

    @Implementation
    override fun stopService(intent: Intent): Boolean {
        val controller = intent.component?.let { services { running.remove(it) } } ?: return super.stopService(intent)
        controller.destroy()
        return true
    }

    private fun post(block: () -> Unit) = services { Handler(Looper.getMainLooper()).post { services(block) } }

    companion object {
        private val running = mutableMapOf<ComponentName, ServiceController<out Service>>()
        private val bound = mutableMapOf<ServiceConnection, ComponentName>()
        private val pending = mutableMapOf<ComponentName, MutableList<Intent>>()
        private var startId = 0
        private var application: Any? = null

        /** Each Robolectric application (each test) starts with no services. */
        private fun <T> services(block: () -> T): T {
            if (application !== RuntimeEnvironment.getApplication()) {
                running.clear()
                bound.clear()
                pending.clear()
                application = RuntimeEnvironment.getApplication()
            }
            return block()
        }

        /** A service is started before a connection gets its binder, as on a device. */
        private fun deliverStarts(component: ComponentName) {
            val first = pending[component]?.firstOrNull() ?: return
            controller(component, first)
            while (true) {
                val intent = pending[component]?.removeFirstOrNull() ?: break
                controller(component, intent).withIntent(intent).startCommand(0, ++startId)
            }
            pending.remove(component)
        }

        @Suppress("UNCHECKED_CAST")
        private fun controller(component: ComponentName, intent: Intent): ServiceController<out Service> {
            running[component]?.let { return it }
            val type = RuntimeEnvironment.getApplication().classLoader.loadClass(component.className) as Class<Service>
            // Kept before create(), which runs the main looper: a bind posted meanwhile finds it.
            return Robolectric.buildService(type, intent).also { running[component] = it }.create()
        }
    }
}
