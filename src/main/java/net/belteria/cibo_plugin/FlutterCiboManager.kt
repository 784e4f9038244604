/*
 * Connects a cibo Controller to Flutter. Calls from the Flutter side become controller requests,
 * and the answers come back as JSON strings, either in a MethodChannel.Result or pushed to the
 * EventChannel sink. mainActivity must be set before init, because init builds the controller from
 * that activity and installs a delegate that sends login, check-in, check-out and notification
 * events to the sink. A successful check-in starts and binds CiboService and a check-out stops it,
 * while the service's own events reach the sink through a listener. Sink writes are posted to the
 * activity's UI thread and are dropped while mainActivity or eventSink is null.
 */
package net.belteria.cibo_plugin

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import android.util.Log

import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel

import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

import net.belteria.cibo.CheckInData
import net.belteria.cibo.CheckOutData
import net.belteria.cibo.Controller
import net.belteria.cibo.ControllerFactory
import net.belteria.cibo.Error
import net.belteria.cibo.Notification
import net.belteria.cibo.Ticket

class FlutterCiboManager {

    /**
     * Every error event uses this as its code, and the message part carries the JSON built by
     * JsonConverterHelper.
     */
    private val errorCode = "ErrorCode"
    var mainActivity: Activity? = null
    /**
     * These three are set by init and later copied into the service intent by startCiboService.
     */
    private lateinit var organization: String
    private lateinit var client: String
    private lateinit var url: String
    private lateinit var controllerDelegate: Controller.Delegate

    private var accessToken: String? = null
    private var accessTokenExpiresIn: String? = null

    /**
     * This stays null until init, so methods that use !! on it throw if called earlier, while
     * methods that use ?. do nothing.
     */
    private var ciboController: Controller? = null

    /**
     * This is assigned from outside the class, and while it is null every event and error is
     * discarded.
     */
    var eventSink: EventChannel.EventSink? = null

    fun init(organization: String, client: String, url: String) {
        this.organization = organization
        this.client = client
        this.url = url

        // Each failure callback goes out as a sink error with a fixed type string, and each
        // success goes out as sink data. Logout sends nothing.
        controllerDelegate = object : Controller.Delegate {
            override fun onDidLogin() {
                onHandleData(JsonConverterHelper.addTypeToJson("LOGIN_SUCCEEDED", ""))
            }

            override fun onLoginFailed(error: Error) {
                onHandleError(JsonConverterHelper.convertErrorToJson("ERROR_LOG_IN_FAILED", error))
            }

            override fun onDidLogout() {}

            override fun onDidCheckIn(forRequest: CheckInData, ticket: Ticket) {
                onHandleData(JsonConverterHelper.convertDidCheckInParametersToJson(forRequest, ticket))
                // A confirmed check-in is what starts supervision, and startCiboService ignores
                // the call if a service is already bound.
                startCiboService()
            }

            override fun onCheckInFailed(error: Error) {
                onHandleError(JsonConverterHelper.convertErrorToJson("ERROR_CHECK_IN_FAILED", error))
            }

            override fun onDidCheckOut(data: CheckOutData, checkInData: CheckInData) {
                onHandleData(JsonConverterHelper.convertDidCheckOutParametersToJson(checkInData, data))
                // Check-out ends supervision, so the service is unbound and stopped.
                stopCiboService()
            }

            override fun onCheckOutFailed(error: Error) {
                onHandleError(JsonConverterHelper.convertErrorToJson("ERROR_CHECK_OUT_FAILED", error))
            }

            override fun onDisplayNotification(notification: Notification) {
                onHandleData(JsonConverterHelper.convertDisplayNotificationToJson(notification))
            }
        }

        // Because of mainActivity!!, init throws if no activity has been attached yet.
        ciboController = ControllerFactory.create(organization, client, url, mainActivity!!, controllerDelegate)
    }

    fun getAccessToken(result: MethodChannel.Result) {
        // This replies to the method channel synchronously and throws if init has not run.
        result.success(ciboController!!.getAccessToken())
    }

    fun isCheckedIn(result: MethodChannel.Result) {
        result.success(ciboController!!.isCheckedIn())
    }

    /**
     * An error takes priority over a stop list, and the error JSON is returned as a normal success
     * value rather than as a channel error.
     */
    fun getNearbyStops(result: MethodChannel.Result) {
        ciboController?.getNearbyStops { stopList, error ->
            if (error != null) {
                val errorString = JsonConverterHelper.convertErrorToJson("ERROR_NEARBY_STOPS_FAILED", error)
                result.success(errorString)
            } else if (stopList != null) {
                val stringData = JsonConverterHelper.stopListToJson(stopList)
                result.success(stringData)
            }
        }
    }

    /**
     * A malformed stop string is only logged, and nothing is reported back to Flutter.
     */
    fun checkOut(ciboStopJsonString: String) {
        runCatching {
            JsonConverterHelper.convertJsonToStop(ciboStopJsonString)
        }.onSuccess {
            ciboController?.checkOut(it)
        }.onFailure {
            Log.e("CiBo", "Could not parse cibo stop from json. $it")
        }
    }

    fun login(accessToken: String, expiresIn: Long) {
        ciboController?.setAccessToken(accessToken, expiresIn)
    }

    fun logout() {
        ciboController?.deleteAccessToken()
    }

    fun handleActiveCheckinNotificationClicked() {
        onHandleData(JsonConverterHelper.getNotificationClickedJson())
    }

    /**
     * Unlike checkIn and checkOut, a parse failure here is not caught and propagates to the
     * caller.
     */
    fun isCheckInAllowedAtStop(stopJson: String): Boolean {
        val stop = JsonConverterHelper.convertJsonToStop(stopJson)
        return ciboController!!.isCheckInAllowedAtStop(stop)
    }

    fun checkIn(checkInDataJsonString: String?) {
        runCatching {
            // The !! turns a null argument into an exception that runCatching catches, so a null
            // value is logged the same way as bad JSON.
            JsonConverterHelper.convertJsonToCheckInData(checkInDataJsonString!!)
        }.onSuccess {
            ciboController?.checkIn(it)
        }.onFailure {
            Log.e("CiBo", "Exception on converting json to CheckInData: $it")
        }
    }

    /**
     * The error check and the list check run independently, so a callback that carries both an
     * error and a list sends two events.
     */
    fun getOrderWindows() {
        ciboController?.getOrderWindows { orderWindows, error ->
            error?.let {
                onHandleError(JsonConverterHelper.convertErrorToJson("ERROR_ORDER_WINDOWS_FAILED", error))
            }

            orderWindows?.let {
                onHandleData(JsonConverterHelper.convertOrderWindowListToJson(orderWindows))
            }
        }
    }

    /**
     * The notification is forwarded only while the controller reports an active check-in, and is
     * dropped otherwise. That check fails before init, so the lateinit delegate is never read
     * uninitialised.
     */
    fun onDisplayNotification(notification: Notification) {
        when {
            ciboController?.isCheckedIn() == true -> {
                ciboController?.let {
                    controllerDelegate.onDisplayNotification(notification)
                }
            }
        }
    }

    fun handleNotificationAction(notificationCode: Int, actionCode: Int) {
        ciboController?.handleNotificationAction(notificationCode, actionCode)
    }

    fun getMyTicketsByOrderWindow(orderWindowId: Long) {
        ciboController?.getMyTickets(orderWindowId) { myTickets, orderWindow, error ->
            error?.let {
                onHandleError(JsonConverterHelper.convertErrorToJson("ERROR_MY_TICKETS_ORDER_WINDOW_FAILED", error))
            }

            myTickets?.let {
                onHandleData(JsonConverterHelper.convertMyTicketOrderWindowIdToJson(myTickets, orderWindow))
            }
        }
    }

    fun getMyTicketsByTimespan(from: String, to: String) {
        ciboController?.getMyTickets(from, to, 0, 0) { myTickets, error ->
            error?.let {
                onHandleError(JsonConverterHelper.convertErrorToJson("ERROR_MY_TICKETS_TIMESPAN_FAILED", error))
            }

            myTickets?.let {
                onHandleData(JsonConverterHelper.convertMyTicketTimespanToJson(myTickets))
            }
        }
    }

    /**
     * This returns an empty list when there is no activity or application context.
     */
    fun getLogfilePath(): List<String> {
        return mainActivity?.applicationContext?.let { ControllerFactory.getLogFilePaths(it) }
            ?: emptyList()
    }

    fun getTicketDetails(ticketId: Long) {
        ciboController?.getTicketDetails(ticketId) { myTicket, error ->
            error?.let {
                onHandleError(JsonConverterHelper.convertErrorToJson("ERROR_TICKET_DETAILS_FAILED", error))
            }

            myTicket?.let {
                onHandleData(JsonConverterHelper.convertMyTicketDetailsToJson(myTicket))
            }
        }
    }

    /**
     * Details take priority over an error, and when both are missing the reply is an empty string,
     * so Flutter always receives a string.
     */
    fun getCiBoTicketDetails(ticketOrderId: Long, result: MethodChannel.Result) {
        ciboController?.getCiBoTicketDetails(ticketOrderId) { ciboTicketDetails, error ->
            when {
                ciboTicketDetails != null -> result.success(ciboTicketDetails.toJson())
                error != null -> result.success(error.toJson())
                else -> result.success("")
            }
        }
    }

    /**
     * The attributes are encoded with kotlinx.serialization, using the same priority order and
     * empty-string fallback as getCiBoTicketDetails.
     */
    fun getAttributeList(usage: Int, result: MethodChannel.Result) {
        ciboController?.getAttributeList(usage) { attributes, error ->
            when {
                attributes != null -> result.success(Json.encodeToString(attributes))
                error != null -> result.success(error.toJson())
                else -> result.success("")
            }
        }
    }

    /**
     * This returns null when the controller has no current check-in, and throws if init has not
     * run.
     */
    fun getCurrentCheckInData(): String? {
        return ciboController!!.getCurrentCheckInData()?.let { checkInData ->
            JsonConverterHelper.convertCurrentCheckInDataToJson(checkInData)
        }
    }

    fun getCurrentTicket(): String? {
        return ciboController!!.getCurrentTicket()?.let { ticket ->
            JsonConverterHelper.convertCurrentTicketToJson(ticket)
        }
    }

    /**
     * The boolean is sent as the text "true" or "false", and only a true result starts the
     * service.
     */
    fun resumeCurrentTrip() {
        ciboController?.resumeCurrentTrip { result ->
            onHandleData(JsonConverterHelper.addTypeToJson("RESUME_TRIP_RESULT", result.toString()))
            if (result) startCiboService()
        }
    }

    // The service keeps an active check-in supervised in the foreground; its events come here.

    @OptIn(InternalSerializationApi::class)
    private var ciboService: CiboService? = null

    /**
     * Service errors and data take the same sink path as the controller's events, and the
     * service's login callbacks are ignored. onStopService tears down the binding the same way a
     * check-out does.
     */
    private val serviceListener = object : CiboServiceListener {
        override fun onHandleError(error: String) = this@FlutterCiboManager.onHandleError(error)
        override fun onHandleData(data: String) = this@FlutterCiboManager.onHandleData(data)
        override fun onDidLogin() {}
        override fun onDidLoginFailed(error: Error) {}
        override fun onStopService() {
            stopCiboService()
        }
    }

    @OptIn(InternalSerializationApi::class)
    private val serviceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
            // A binder of any other type leaves ciboService null. The listener is attached before
            // resumeCurrentTrip, so events from the resumed trip reach the manager.
            ciboService = (binder as? CiboService.LocalBinder)?.service?.also {
                it.setListener(serviceListener)
                it.resumeCurrentTrip()
            }
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            ciboService = null
        }
    }

    @OptIn(InternalSerializationApi::class)
    private fun startCiboService() {
        val activity = mainActivity ?: return
        activity.runOnUiThread {
            // This runs on the UI thread, the same thread stopCiboService uses, so a check-in that
            // arrives while already bound does nothing. startService keeps the service alive after
            // unbinding, and bindService delivers the instance to serviceConnection.
            if (ciboService != null) return@runOnUiThread
            val intent = Intent(activity, CiboService::class.java)
                .putExtra(CiboService.BACKEND_ORGANIZATION, organization)
                .putExtra(CiboService.BACKEND_CLIENT, client)
                .putExtra(CiboService.BACKEND_URL, url)
                .putExtra(CiboService.ACTIVITY_CLASS_NAME, activity.javaClass.name)
                .putExtra(CiboService.RESUME_CONTROLLER, true)
            activity.startService(intent)
            activity.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)
        }
    }

    @OptIn(InternalSerializationApi::class)
    private fun stopCiboService() {
        val activity = mainActivity ?: return
        activity.runOnUiThread {
            val service = ciboService ?: return@runOnUiThread
            // The field is cleared first so that a repeated stop finds nothing. The listener is
            // removed before unbinding so that no further events reach the manager.
            ciboService = null
            service.removeListener()
            activity.unbindService(serviceConnection)
            service.stopService()
        }
    }

    /**
     * Flutter's event sink must be used on the main thread, so controller and service callbacks
     * are re-posted there.
     */
    fun onHandleError(error: String) {
        mainActivity?.let {
            it.runOnUiThread {
                eventSink?.error(errorCode, error, null)
            }
        }
    }

    fun onHandleData(data: String) {
        mainActivity?.let {
            it.runOnUiThread {
                eventSink?.success(data)
            }
        }
    }
}
