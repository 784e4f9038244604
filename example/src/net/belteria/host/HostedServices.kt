package net.belteria.host

import android.app.Application
import android.app.Service
import android.content.ComponentName
import android.content.Intent
import android.content.ServiceConnection
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/**
 * Android's part for the app's services, under Robolectric (which only records starts and binds):
 * each service has one instance, which the binds reach through its own onBind and which gets the
 * start commands. An instance that stopped itself is destroyed and a fresh one takes its place, as
 * Android would create it anew on the next start or bind.
 */
class HostedServices(private val app: Application, private val classes: List<Class<out Service>>) {
    private val controllers = mutableMapOf<ComponentName, ServiceController<out Service>>()
    private val knownConnections = mutableSetOf<ServiceConnection>()
    private var startId = 0
    private var bindsToSkip = 0

    init {
        classes.forEach(::create)
    }

    private fun create(serviceClass: Class<out Service>) {
        val component = ComponentName(app, serviceClass)
        val intent = Intent().setComponent(component)
        val controller = Robolectric.buildService(serviceClass, intent).create()
        controllers[component] = controller
        // Binds made from any thread find this binder at once.
        shadowOf(app).setComponentNameAndServiceForBindService(component, controller.get().onBind(intent))
    }

    /**
     * Hands each recorded start to its service. Robolectric records a bind as a start too: each new
     * bind leaves one recording out (perhaps at the next call, when the bind's recording comes late).
     */
    fun deliver() {
        val shadow = shadowOf(app)
        val bound = shadow.boundServiceConnections
        bindsToSkip += bound.count { knownConnections.add(it) }
        knownConnections.retainAll(bound.toSet())
        val started = generateSequence { shadow.nextStartedService }.toList()
        val skipped = minOf(bindsToSkip, started.size)
        bindsToSkip -= skipped
        started.dropLast(skipped).forEach { intent ->
            val controller = controllers[intent.component] ?: return@forEach
            controller.withIntent(intent).startCommand(0, ++startId)
        }
        controllers.entries.toList().forEach { (_, controller) ->
            if (shadowOf(controller.get()).isStoppedBySelf) {
                controller.destroy()
                create(controller.get().javaClass)
            }
        }
    }
}
