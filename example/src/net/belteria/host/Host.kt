package net.belteria.host

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.Manifest.permission.POST_NOTIFICATIONS
import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import kotlinx.serialization.InternalSerializationApi
import net.belteria.cibo_plugin.CiboPlugin
import net.belteria.payment_plugin.PaymentPlugin
import net.belteria.navigation_plugin.NavigationPlugin
import net.belteria.paypal_magnus_plugin.PaypalMagnusPlugin
import net.belteria.personalization_plugin.PersonalizationPlugin
import net.belteria.standin.OnBoardUnit
import net.belteria.standin.Radio
import net.belteria.ticket_plugin.TicketPlugin
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.util.concurrent.atomic.AtomicReference

/** The app's launcher activity (single top): as Flutter's, it hands the intents that reach it on to the engine. */
class HostActivity : Activity() {
    /**
     * Set by Host before any intent arrives; while null, a new intent reaches no engine.
     */
    var engine: FlutterEngine? = null

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        engine?.onNewIntent(intent)
    }
}

/**
 * The Flutter app's part, and no more: an engine with the plugins attached as the app's plugin
 * registrant would (engine attach, then activity attach), Dart's listening on each event channel,
 * and delivery of method calls on their channels. Runs under Robolectric.
 */
class Host(private val out: (String) -> Unit = ::println) {
    private val controller = Robolectric.buildActivity(HostActivity::class.java).setup()
    val activity: HostActivity = controller.get()
    val engine = FlutterEngine(activity)
    /** The vehicle's on-board unit near the device, if any. */
    private var unit: OnBoardUnit? = null

    init {
        // A new device: its radio hears no vehicle yet.
        Radio.reset()
        activity.engine = engine
        // The user grants what the app asks for.
        shadowOf(activity.application).grantPermissions(POST_NOTIFICATIONS, ACCESS_FINE_LOCATION)
        // Plugins are added before the activity is attached, so each sees the activity through its
        // activity-aware callback.
        plugins().forEach(engine::addPlugin)
        engine.attachToActivity(activity)
        // Every stream channel gets a sink as Dart's listener; without it a plugin's events would
        // not be sent.
        for (channel in engine.dartExecutor.streamChannels) {
            engine.dartExecutor.listen(channel, null, object : EventChannel.EventSink {
                override fun success(event: Any?) = out("~ $channel event ${show(event)}")
                override fun error(errorCode: String?, errorMessage: String?, errorDetails: Any?) =
                    out("~ $channel error $errorCode ${show(errorMessage)} ${show(errorDetails)}")
                override fun endOfStream() = out("~ $channel end")
            })
        }
    }

    /** The answer to one call, as printed. */
    sealed class Answer {
        data class Success(val value: Any?) : Answer()
        data class Error(val code: String?, val message: String?, val details: Any?) : Answer()
        object NotImplemented : Answer()
    }

    /** Delivers one call and waits for its answer, running the main looper meanwhile. */
    fun call(channel: String, method: String, arguments: Any?, timeoutMillis: Long = 10_000): Answer {
        val answer = AtomicReference<Answer?>()
        engine.dartExecutor.invokeMethod(channel, MethodCall(method, arguments), object : MethodChannel.Result {
            override fun success(result: Any?) = answer.set(Answer.Success(result))
            override fun error(errorCode: String?, errorMessage: String?, errorDetails: Any?) =
                answer.set(Answer.Error(errorCode, errorMessage, errorDetails))
            override fun notImplemented() = answer.set(Answer.NotImplemented)
        })
        val end = System.currentTimeMillis() + timeoutMillis
        // Runs the main looper in 10 ms steps until the answer is set or the deadline passes,
        // since a plugin may answer from posted work.
        while (answer.get() == null && System.currentTimeMillis() < end) idle(10)
        // One more pass after the answer, so events the call posted are printed before its answer
        // line.
        idle(0)
        // A missing answer comes back as an error with code "timeout", so the script goes on with
        // its next line.
        return answer.get() ?: Answer.Error("timeout", "no answer in $timeoutMillis ms", null)
    }

    /** Runs one line `<channel> <method> <JSON arguments>` and prints it with its answer. */
    fun run(line: String) {
        val parts = line.trim().split(Regex("\\s+"), limit = 3)
        // A line with one word is skipped unless it is a bare `tap`, `vehicle` or `push`; an empty
        // line splits to one empty word and is skipped too, as is any line starting with "#".
        if ((parts.size < 2 && parts[0] !in setOf("tap", "vehicle", "push")) || parts[0].startsWith("#")) return
        out("> ${line.trim()}")
        val words = line.trim().split(Regex("\\s+"))
        when (parts[0]) {
            // `wait <millis>`: the app runs on for a while (a replay, a request) before the next call.
            "wait" -> return idle(parts[1].toLong())
            // `position <lat> <lon> [accuracy]`: the device's GPS fix, to every location listener of the app.
            "position" -> return position(words[1].toDouble(), words[2].toDouble(), words.getOrNull(3)?.toFloat())
            // `tap`: the user taps the newest notification of the app.
            "tap" -> return tap()
            // `later <minutes>`: the GPS fixes that follow are taken that much later.
            "later" -> return run { fixDelayMillis += words[1].toLong() * 60_000 }
            // `vehicle <route> <trip>`: a vehicle's on-board unit of that route and trip comes near; `vehicle`: it goes away.
            "vehicle" -> return vehicle(words.getOrNull(1)?.toInt(), words.getOrNull(2)?.toInt())
            // `push`: the push library's example (PushExample.kt) with the app's context.
            "push" -> return PushExample.run(net.belteria.common.util.Context(activity), out)
        }
        // With no third part the call's arguments are null.
        val arguments = parts.getOrNull(2)?.let { fromJson(JSONTokener(it).nextValue()) }
        out("< " + when (val a = call(parts[0], parts[1], arguments)) {
            is Answer.Success -> "success ${show(a.value)}"
            is Answer.Error -> "error ${a.code} ${show(a.message)} ${show(a.details)}"
            Answer.NotImplemented -> "notImplemented"
        })
    }

    /** How much later than now the next GPS fixes are taken (`later` lines). */
    private var fixDelayMillis = 0L

    /** The GPS provider's fix: Android hands it to the app's location listeners. */
    fun position(lat: Double, lon: Double, accuracy: Float? = null) {
        val manager = activity.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(manager).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            // Only the fix's wall time is shifted: after `later 5` it lies 300000 ms ahead, while
            // the elapsed realtime stays current.
            latitude = lat; longitude = lon; time = System.currentTimeMillis() + fixDelayMillis; elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
            accuracy?.let { this.accuracy = it }
        })
        idle(0)
    }

    /** The user taps the newest notification that the app posted: its content intent reaches the activity. */
    fun tap() {
        val manager = activity.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The newest is taken by post time; with none posted, only a line is printed.
        val posted = manager.activeNotifications.sortedBy { it.postTime }.lastOrNull() ?: return out("~ no notification")
        // An auto-cancel notification goes away before its intent is delivered, as a tap does on a
        // device.
        if (posted.notification.flags and Notification.FLAG_AUTO_CANCEL != 0) manager.cancel(posted.tag, posted.id)
        // The pending intent's saved intent goes through onNewIntent, which HostActivity hands on
        // to the engine.
        controller.newIntent(shadowOf(posted.notification.contentIntent).savedIntent)
        idle(0)
    }

    /** The on-board unit near goes away; with [route] and [trip], one of that route and trip comes near (on the device's radio). */
    fun vehicle(route: Int? = null, trip: Int? = null) {
        // The unit near before leaves the radio first, so at most one is ever near.
        unit?.let(Radio::away)
        // A route needs a trip: a route without one throws.
        unit = route?.let { OnBoardUnit(it, trip!!) }?.also(Radio::near)
        idle(0)
    }

    /** Lets the main looper and background work run for a while, so late events are printed. */
    fun idle(millis: Long) {
        val end = System.currentTimeMillis() + millis
        var last = System.currentTimeMillis()
        do {
            // The main looper's clock follows the real one, so delayed work comes due.
            val now = System.currentTimeMillis()
            // Advances the looper by the real time since the last pass; with millis 0 there is one
            // pass of a few milliseconds at most.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last))
            last = now
            // Sleeps only for a real wait, so idle(0) returns after a single pass.
            if (millis > 0) Thread.sleep(5)
        } while (System.currentTimeMillis() < end)
    }

    companion object {
        /** The app's plugins, in the registrant's order. */
        @OptIn(InternalSerializationApi::class)
        fun plugins(): List<FlutterPlugin> = listOf(PaypalMagnusPlugin(), PaymentPlugin(), PersonalizationPlugin(), NavigationPlugin(), CiboPlugin(), TicketPlugin())

        /** JSON as Flutter's standard codec hands it to a plugin: maps, lists, strings, numbers, booleans and null. */
        fun fromJson(value: Any?): Any? = when (value) {
            // JSON's null marker becomes null, so plugins never see JSONObject.NULL.
            JSONObject.NULL, null -> null
            is JSONObject -> value.keys().asSequence().associateWith { fromJson(value.get(it)) }
            is JSONArray -> (0 until value.length()).map { fromJson(value.get(it)) }
            else -> value
        }

        fun show(value: Any?): String = when (value) {
            null -> "null"
            // a JSON text is shown as it is, other strings quoted
            is String -> if (value.startsWith("{") || value.startsWith("[")) value else JSONObject.quote(value)
            else -> JSONObject.wrap(value)?.toString() ?: value.toString()
        }
    }
}
