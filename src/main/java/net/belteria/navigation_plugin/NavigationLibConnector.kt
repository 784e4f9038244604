/*
 * Bridges a Flutter plugin and NavigationService. Commands start, steer and stop navigation, and
 * the service's listener callbacks return as JSON strings pushed to the event sink. A start
 * request made while unbound is packed into Intent extras; the service is started, as a foreground
 * service from Android O on, and then bound. Once onServiceConnected runs, it registers this
 * object as listener, and later commands go straight to the service. mainActivity must be set
 * before either start call while unbound, since it is dereferenced with !! there.
 */
package net.belteria.navigation_plugin

import android.app.Activity
import android.content.ComponentName
import android.content.Context.BIND_AUTO_CREATE
import android.content.Intent
import android.content.ServiceConnection
import android.os.Build
import android.os.IBinder
import io.flutter.plugin.common.EventChannel
import java.io.BufferedReader
import java.io.InputStreamReader
import kotlin.reflect.typeOf
import kotlinx.serialization.serializer
import net.belteria.common.util.jsonNonstrict
import net.belteria.efa.model.Journey
import net.belteria.navigation.Action
import net.belteria.navigation.NavigationFactory
import net.belteria.navigation.NavigationManager
import net.belteria.navigation.StateChange

public class NavigationLibConnector : NavigationManager.Listener {
    /**
     * Flutter sink for the JSON events; while it is null, every event is dropped.
     */
    var eventSink: EventChannel.EventSink? = null
    var mainActivity: Activity? = null
    var activity: Activity? = null

    private var navigationService: NavigationService? = null
    /**
     * Chooses between direct service calls and the Intent path in the start methods; only the
     * connection callbacks and stopService change it.
     */
    private var isServiceBound = false

    private val connection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            // The cast throws unless the binder is the service's LocalBinder, which the service
            // must return from its bind.
            val binder = service as NavigationService.LocalBinder
            navigationService = binder.getService()
            navigationService?.setListener(this@NavigationLibConnector)
            isServiceBound = true
        }

        // Runs when the connection is lost: removes the listener and clears the bound flag but
        // keeps navigationService.
        override fun onServiceDisconnected(className: ComponentName) {
            navigationService?.removeListener()
            isServiceBound = false
        }
    }

    /**
     * When bound, the record is read from the app's assets at recordPath and decoded here;
     * otherwise only the path goes into the Intent.
     */
    fun startNavigationPlayback(recordPath: String, configuration: NavigationManager.Configuration) {
        if (isServiceBound) {
            val inputStream = mainActivity!!.assets.open(recordPath)
            val reader = InputStreamReader(inputStream, Charsets.UTF_8)
            val json = BufferedReader(reader).readText()
            reader.close()
            inputStream.close()
            navigationService?.startNavigationPlayback(JsonConverterHelper.decodeRecord(json), configuration)
        } else {
            val intent = Intent(mainActivity, NavigationService::class.java).apply {
                putExtra("START_NAVIGATION_PLAYBACK", "")
                putExtra("ACTIVITY_CLASS_NAME", mainActivity!!.javaClass.name)
                putExtra("RECORD_PATH", recordPath)
                // Configuration crosses into the service as a JSON string, encoded with the
                // serializer that jsonNonstrict's module looks up by type.
                putExtra(
                    "CONFIGURATION",
                    jsonNonstrict.encodeToString(
                        jsonNonstrict.serializersModule.serializer(typeOf<NavigationManager.Configuration>()),
                        configuration,
                    ),
                )
            }
            // From Android O on, the service is started as a foreground service.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                mainActivity?.startForegroundService(intent)
            } else {
                mainActivity?.startService(intent)
            }
            // BIND_AUTO_CREATE creates the service if needed; onServiceConnected then sets
            // navigationService and isServiceBound.
            mainActivity?.bindService(intent, connection, BIND_AUTO_CREATE)
        }
    }

    /**
     * Follows the same pattern as playback, but the journey itself is JSON-encoded into the Intent
     * along with the configuration.
     */
    fun startNavigation(journey: Journey, configuration: NavigationManager.Configuration) {
        if (isServiceBound) {
            navigationService?.startNavigation(journey, configuration)
        } else {
            val intent = Intent(mainActivity, NavigationService::class.java).apply {
                putExtra("START_NAVIGATION", "")
                putExtra("ACTIVITY_CLASS_NAME", mainActivity!!.javaClass.name)
                putExtra(
                    "JOURNEY",
                    jsonNonstrict.encodeToString(
                        jsonNonstrict.serializersModule.serializer(typeOf<Journey>()),
                        journey,
                    ),
                )
                putExtra(
                    "CONFIGURATION",
                    jsonNonstrict.encodeToString(
                        jsonNonstrict.serializersModule.serializer(typeOf<NavigationManager.Configuration>()),
                        configuration,
                    ),
                )
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                mainActivity?.startForegroundService(intent)
            } else {
                mainActivity?.startService(intent)
            }
            mainActivity?.bindService(intent, connection, BIND_AUTO_CREATE)
        }
    }

    fun stopNavigation() {
        // This does nothing until a service is connected; stopService then unbinds and stops it.
        navigationService?.stopNavigation()
        stopService()
    }

    fun getNavigationActions(): List<Action>? {
        // Returns null while no service is connected.
        return navigationService?.getAvatarActions()
    }

    fun recalculateFromCoordinate(lat: Double, lon: Double) {
        navigationService?.recalculateFromCoordinate(lat, lon)
    }

    /**
     * Returns an empty list when no activity or application context is set.
     */
    fun getLogfilePath(): List<String> =
        mainActivity?.applicationContext?.let { context ->
            NavigationFactory.getLogFilePaths(context)
        } ?: emptyList()

    fun setConsoleLoggingEnabled(value: Boolean) {
        NavigationFactory.setConsoleLoggingEnabled(value)
    }

    fun performAction(value: Action.Type) {
        navigationService?.performAction(value)
    }

    /**
     * Each callback turns its arguments into a JSON string and hands it to handleData for the
     * sink.
     */
    override fun onLocationUpdate(latitude: Double, longitude: Double, accuracy: Int) {
        val data = JsonConverterHelper.convertLocationParametersToJson(latitude, longitude, accuracy)
        handleData(data)
    }

    override fun onVehicleInfoUpdate(lineId: String?, serviceList: List<String>) {
        val data = JsonConverterHelper.convertVehicleInfoParametersToJson(lineId, serviceList)
        handleData(data)
    }

    override fun onVehicleInfoResponse(result: Int, code: Int) {
        val data = JsonConverterHelper.convertVehicleInfoResponseToJson(result, code)
        handleData(data)
    }

    override fun onStateChange(change: StateChange) {
        handleData(JsonConverterHelper.convertStateChange(change))
    }

    override fun onStopNavigation() {
        // The service is stopped before the stop event is sent, so by the time Flutter receives it
        // the reference is already cleared.
        stopService()
        val data = JsonConverterHelper.convertStopNavigationToJson()
        handleData(data)
    }

    private fun handleData(data: String) {
        eventSink?.success(data)
    }

    fun stopService() {
        // there may be no activity available at this point
        if (isServiceBound) {
            mainActivity?.unbindService(connection)
            isServiceBound = false
        }
        // Stops the service and drops the reference; until a new start connects, command methods
        // then do nothing.
        navigationService?.let {
            it.stopService()
            navigationService = null
        }
    }
}
