package net.belteria.host

import android.app.Service
import android.content.ComponentName
import android.content.Intent
import android.content.ServiceConnection
import android.os.Handler
import android.os.Looper
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowContextImpl

/**
 * Android's part for the app's own services, which Robolectric leaves out: startService creates
 * the service once and delivers onStartCommand, bindService creates it as needed and hands its
 * binder to the connection, unbindService and stopService end it, as does stopSelf (seen at the
 * next start or bind). Calls arrive on the main looper, as on a device. Registered in
 * robolectric.properties.
 */
@Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
class ShadowServices : ShadowContextImpl() {
    @Implementation
    override fun startService(intent: Intent): ComponentName? {
        val component = intent.component ?: return super.startService(intent)
        // Apps start services from worker threads too.
        services { synchronized(pending) { pending.getOrPut(component) { mutableListOf() }.add(intent) } }
        // Answers at once; the service is created and started later on the main looper.
        post { deliverStarts(component) }
        return component
    }

    @Implementation
    override fun bindService(intent: Intent, conn: ServiceConnection, flags: Int): Boolean {
        val component = intent.component ?: return super.bindService(intent, conn, flags)
        post {
            // Pending starts are delivered first, so onStartCommand comes before onBind for a
            // service started and then bound.
            deliverStarts(component)
            val binder = controller(component, intent).get().onBind(intent)
            // Recorded before onServiceConnected, so an unbind from within that callback finds the
            // connection.
            bound[conn] = component
            conn.onServiceConnected(component, binder)
        }
        return true
    }

    @Implementation
    override fun unbindService(conn: ServiceConnection) {
        val component = services { bound.remove(conn) } ?: return super.unbindService(conn)
        // Only onUnbind: the service keeps running until a stop.
        running[component]?.get()?.onUnbind(Intent().setComponent(component))
    }

    @Implementation
    override fun stopService(intent: Intent): Boolean {
        // A component that is not running falls back to the platform's stopService.
        val controller = intent.component?.let { services { running.remove(it) } } ?: return super.stopService(intent)
        controller.destroy()
        return true
    }

    private fun post(block: () -> Unit) = services { Handler(Looper.getMainLooper()).post { services(block) } }

    companion object {
        private val running = mutableMapOf<ComponentName, ServiceController<out Service>>()
        private val bound = mutableMapOf<ServiceConnection, ComponentName>()
        private val pending = mutableMapOf<ComponentName, MutableList<Intent>>()
        /**
         * Start ids grow across services and applications: the first start ever gets 1.
         */
        private var startId = 0
        private var application: Any? = null

        /** Each Robolectric application (each test) starts with no services. */
        private fun <T> services(block: () -> T): T {
            // Compared by identity: a new application object clears all kept state.
            if (application !== RuntimeEnvironment.getApplication()) {
                running.clear()
                bound.clear()
                pending.clear()
                application = RuntimeEnvironment.getApplication()
            }
            return block()
        }

        /**
         * A service is started before a connection gets its binder, as on a device. onStartCommand
         * is called as it is (startCommand() would run the main looper): what it posts runs after
         * a bind posted meanwhile.
         */
        private fun deliverStarts(component: ComponentName) {
            // The first pending intent creates the service; with none pending nothing happens.
            val first = synchronized(pending) { pending[component]?.firstOrNull() } ?: return
            controller(component, first)
            while (true) {
                val intent = synchronized(pending) {
                    // The emptied list is removed, so a later start begins a fresh one.
                    pending[component]?.removeFirstOrNull().also { if (pending[component].isNullOrEmpty()) pending.remove(component) }
                } ?: break
                controller(component, intent).withIntent(intent).get().onStartCommand(intent, 0, ++startId)
            }
        }

        @Suppress("UNCHECKED_CAST")
        private fun controller(component: ComponentName, intent: Intent): ServiceController<out Service> {
            running[component]?.let { running ->
                // A service that stopped itself, with no connection left, is gone: the next start or
                // bind creates it anew.
                if (!shadowOf(running.get()).isStoppedBySelf || component in bound.values) return running
                ShadowServices.running.remove(component)
                running.destroy()
                // destroy() runs the main looper: a start or bind posted meanwhile may have created it anew.
                ShadowServices.running[component]?.let { return it }
            }
            val type = RuntimeEnvironment.getApplication().classLoader.loadClass(component.className) as Class<Service>
            // Kept before create(), which runs the main looper: a bind posted meanwhile finds it.
            return Robolectric.buildService(type, intent).also { running[component] = it }.create()
        }
    }
}
