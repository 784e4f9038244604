package net.belteria.host

import android.Manifest
import net.belteria.standin.StandIns
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import kotlin.system.exitProcess

/**
 * The start: `HostExample <calls file>` (or `-` for standard input) runs the calls, one a line as
 * `<channel> <method> <JSON arguments>`, under Robolectric, and prints each answer and event.
 */
object HostExample {
    @JvmStatic
    fun main(args: Array<String>) {
        System.setProperty("belteria.calls", args.firstOrNull() ?: "-")
        StandIns.start()
        val result = JUnitCore().run(HostRun::class.java)
        result.failures.forEach { System.err.println(it.trace) }
        exitProcess(if (result.wasSuccessful()) 0 else 1)
    }
}

/** The Android host: Robolectric's runner gives the calls an application, an activity and a main looper. */
@RunWith(RobolectricTestRunner::class)
class HostRun {
    @Test
    fun run() {
        val path = System.getProperty("belteria.calls", "-")
        val reader = if (path == "-") System.`in`.bufferedReader() else File(path).bufferedReader()
        // The user has granted the location permission the app asks for.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val host = Host()
        reader.useLines { lines -> lines.forEach(host::run) }
        host.idle(500)
        host.engine.destroy()
    }
}
