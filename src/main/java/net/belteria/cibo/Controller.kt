/*
 * Stores the device's check-in state in one shared preferences file: the access token with its
 * expiry, and the current trip as JSON. Backend requests run one at a time on a single daemon
 * worker thread, so check-ins, check-outs and rule decisions never overlap. Each request method
 * reads the token, sends the request, turns any exception into an Error through requestError, and
 * answers through its callback or the delegates. Once a check-in is stored, a Supervisor passes
 * each tracking event through the rules, which may post notifications or force a check-out. The
 * supervisor and the controller made last sit in the companion, so every controller reaches the
 * same supervised trip.
 */
package net.belteria.cibo

import android.annotation.SuppressLint
import android.content.Context
import android.location.LocationManager
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import net.belteria.cibo.configuration.Configuration
import net.belteria.cibo.http.cibo.CheckInConfirmedRequest
import net.belteria.cibo.http.cibo.CheckOutRequest
import net.belteria.cibo.http.cibo.CiCoRequest
import net.belteria.cibo.http.cibo.OrderWindowRequest
import net.belteria.cibo.http.cibo.RequestException
import net.belteria.cibo.http.cibo.TicketDetailsRequest
import net.belteria.cibo.http.cibo.TrackingBundleRequest
import net.belteria.cibo.http.models.AttributeList
import net.belteria.cibo.http.models.CheckIn
import net.belteria.cibo.http.models.MyTickets
import net.belteria.cibo.i18n.ErrorLocation
import net.belteria.cibo.notifications.NotificationHelper
import net.belteria.cibo.supervisor.rules.Rule
import net.belteria.common.geo.Coordinate
import net.belteria.common.http.HTTPMethod
import net.belteria.common.logger.Logging
import net.belteria.common.util.DateTime
import net.belteria.common.util.ISO8601Formatter
import net.belteria.common.util.Permissions
import net.belteria.common.util.hasLocationPermissionImpl
import net.belteria.common.util.isLocationServiceEnabledImpl
import net.belteria.tracking.Bundle
import net.belteria.tracking.ControllerFactory
import net.belteria.tracking.Event
import net.belteria.tracking.stopInfo.StopInfoProviderConfiguration
import net.belteria.tracking.Configuration as TrackingConfiguration
import net.belteria.tracking.Controller as TrackingController
import net.belteria.tracking.createWithContext
import java.net.SocketTimeoutException
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors

/**
 * Check-in/check-out with one backend: the access token, the current trip (kept across a restart),
 * order windows, tickets and their details, nearby stops and, while checked in, the supervisor
 * rules on the device's positions. Requests run one after another off the caller's thread; the
 * callbacks and the [Delegate] are called from there.
 */
class Controller internal constructor(
    private val config: Configuration,
    private val context: net.belteria.common.util.Context,
    private val supervises: Boolean,
) {
    /**
     * Login and logout callbacks run on the thread that called setAccessToken or
     * deleteAccessToken. Check-in and check-out callbacks run on the worker thread.
     */
    interface Delegate {
        fun onDidLogin()
        fun onLoginFailed(error: Error)
        fun onDidLogout()
        fun onDidCheckIn(forRequest: CheckInData, ticket: Ticket)
        fun onCheckInFailed(error: Error)
        fun onDidCheckOut(data: CheckOutData, checkInData: CheckInData)
        fun onCheckOutFailed(error: Error)
        fun onDisplayNotification(notification: Notification)
    }

    private val logger = Logging.logger("Controller")
    /**
     * A copy-on-write list, so the worker can iterate it while another thread adds a delegate.
     */
    private val delegates = CopyOnWriteArrayList<Delegate>()
    private val prefs = context.ctx.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
    private val worker = Executors.newSingleThreadExecutor { Thread(it, "cibo").apply { isDaemon = true } }
    /**
     * Created on first use, with the same live delegate list, so delegates added later still
     * receive notifications.
     */
    private val notifications by lazy { NotificationHelper(context, delegates) }

    /** The trip checked in, as kept: the service's controller and the app's share it. */
    private val currentTrip: CurrentTrip?
        get() = prefs.getString(KEY_TRIP, null)?.let {
            // Read again from prefs on every access, so a trip stored by another controller is
            // seen at once. Unreadable JSON counts as no trip.
            runCatching { json.decodeFromString(CurrentTrip.serializer(), it) }.getOrNull()
        }

    init {
        // The controller constructed last replaces any earlier one.
        active = this
    }

    fun addDelegate(delegate: Delegate) {
        // Adding a delegate that is already registered does nothing, so it is never called twice.
        if (delegate !in delegates) delegates.add(delegate)
    }

    // The access token

    /** The token, while it has not expired. */
    fun getAccessToken(): String? =
        prefs.getString(KEY_TOKEN, null)?.takeIf { prefs.getLong(KEY_TOKEN_EXPIRY, 0) > System.currentTimeMillis() }

    /** Keeps [token] for [expiresIn] seconds from now. */
    fun setAccessToken(token: String, expiresIn: Long) {
        // An empty token or a non-positive lifetime stores nothing and keeps any earlier token.
        if (token.isEmpty() || expiresIn <= 0) {
            delegates.forEach { it.onLoginFailed(Error(ErrorCode.UserNotLoggedIn)) }
            return
        }
        // The lifetime is in seconds and the expiry in milliseconds: for example, expiresIn 3600
        // gives an expiry of now + 3,600,000 ms. commit writes synchronously, so the next
        // getAccessToken already sees the new value.
        prefs.edit().putString(KEY_TOKEN, token).putLong(KEY_TOKEN_EXPIRY, System.currentTimeMillis() + expiresIn * 1000).commit()
        delegates.forEach { it.onDidLogin() }
    }

    fun deleteAccessToken() {
        prefs.edit().remove(KEY_TOKEN).remove(KEY_TOKEN_EXPIRY).commit()
        delegates.forEach { it.onDidLogout() }
    }

    // The current trip

    fun isCheckedIn(): Boolean = currentTrip != null

    /**
     * Null when no trip is stored.
     */
    fun getCurrentTicket(): Ticket? = currentTrip?.ticket

    fun getCurrentCheckInData(): CheckInData? = currentTrip?.let { CheckInData.fromCheckInPayload(it.checkInPayload) }

    /** The stop lies in the area of validity: one of its networks (stops.json) or the station itself. */
    fun isCheckInAllowedAtStop(stop: Stop): Boolean =
        config.areaOfValidity.contains(stop.globalId, StopData.nets(stop.globalId))

    /** The known stops within a kilometre of the device's position, nearest first. */
    fun getNearbyStops(cb: (List<Stop>?, Error?) -> Unit) = worker.execute {
        // Without a last GPS fix, the callback gets the location error and no stop list.
        val position = position() ?: return@execute cb(null, locationError())
        val stops = StopData.near(position, NEARBY_RADIUS).map { it.stop }
        if (stops.isEmpty()) cb(null, Error(ErrorCode.NoStopsNearby)) else cb(stops, null)
    }

    /**
     * Checks in at the stop of [data]: refused when already checked in, not logged in, without
     * the device's position, outside the area of validity or far from the stop.
     */
    fun checkIn(data: CheckInData) = worker.execute {
        // Checked in this order, so the first failing condition is the one reported.
        val refusal = when {
            currentTrip != null -> ErrorCode.ActiveCheckIn
            getAccessToken() == null -> ErrorCode.UserNotLoggedIn
            !hasLocationPermissionImpl(context, Permissions.LocationPermission.WhenInUse) -> ErrorCode.MissingLocationPermission
            !isLocationServiceEnabledImpl(context) -> ErrorCode.LocationServicesDisabled
            // Besides the stop's own networks, the networks the app sent with the check-in also
            // count.
            !config.areaOfValidity.contains(data.stop.globalId, StopData.nets(data.stop.globalId) + stopNets(data)) ->
                ErrorCode.InvalidTrafficNetwork
            else -> {
                val position = position()
                val stop = data.stop.wgs84
                // The distance is checked only when both the position and the stop's coordinates
                // are known. A missing fix lets the check-in through. A stop 1200 m away is
                // refused.
                if (position != null && stop != null && position.distance(stop) > NEARBY_RADIUS) ErrorCode.StopNotMatchingCoordinate else null
            }
        }
        if (refusal != null) {
            delegates.forEach { it.onCheckInFailed(Error(refusal, ErrorLocation.CheckIn)) }
            return@execute
        }
        val token = getAccessToken()
        try {
            val payload = data.toCheckInPayload(emptyList())
            val response = post(CHECK_IN, payload, CheckIn.Payload.serializer(), CheckIn.Response.serializer(), token)
            // The trip is stored only after both requests succeed. If either throws, nothing is
            // kept and onCheckInFailed is called.
            CheckInConfirmedRequest(CheckInConfirmedRequest.Payload(response.tripId)).send(config, token)
            // The token is kept with the trip, so a later check-out can still send it after the
            // stored token expires.
            val trip = CurrentTrip(payload, response, token = token)
            keep(trip)
            startSupervising(trip)
            delegates.forEach { it.onDidCheckIn(data, trip.ticket) }
        } catch (e: Exception) {
            delegates.forEach { it.onCheckInFailed(requestError(e, ErrorLocation.CheckIn)) }
        }
    }

    /** Checks out at [stop], the user's choice. */
    fun checkOut(stop: Stop) = worker.execute { checkOut(stop, CheckOutRequest.Payload.CheckOutType.SelectedStopList) }

    /** 0 continues the journey, 1 checks out at the nearest stop (Notification.Action). */
    fun handleNotificationAction(notificationCode: Int, actionCode: Int) = worker.execute {
        // Without a current trip the action is ignored, as is any action code other than the two
        // handled.
        val trip = currentTrip ?: return@execute
        when (actionCode) {
            Notification.Action.continueJourney.code -> supervisor?.onContinue(notificationCode)
            // Checks out at the nearest known stop within NEARBY_RADIUS. Without a fix or a nearby
            // stop, it checks out at the check-in stop.
            Notification.Action.checkOut.code -> checkOut(nearestStop() ?: trip.checkInStop, CheckOutRequest.Payload.CheckOutType.SelectedStopList)
        }
    }

    /**
     * Takes up the trip kept from before (a restart): true while its ticket is valid, else the
     * trip is dropped. [cb] gets the same answer, from the worker.
     */
    fun resumeCurrentTrip(cb: ((Boolean) -> Unit)? = null): Boolean {
        // Runs on the caller's thread. Only the callback is queued on the worker.
        val trip = currentTrip
        val resumed = trip != null && trip.ticket.isValid(config.timeDifference)
        // A trip whose ticket is no longer valid is removed from prefs, so isCheckedIn turns
        // false.
        if (trip != null && !resumed) keep(null)
        if (resumed) startSupervising(trip!!)
        cb?.let { worker.execute { it(resumed) } }
        return resumed
    }

    // Order windows and tickets

    fun getOrderWindows(cb: (List<OrderWindowRequest.OrderWindow>?, Error?) -> Unit) = worker.execute {
        // An empty or missing list becomes an error with NoOrderWindowAvailable.
        request(cb) {
            val windows = OrderWindowRequest(OrderWindowRequest.Payload(OrderWindowRequest.Payload.OrderWindowType.all))
                .send(config, loggedIn()).orderWindows.orEmpty()
            windows.ifEmpty { throw ControllerException(ErrorCode.NoOrderWindowAvailable) }
        }
    }

    fun getMyTickets(orderWindowId: Long, cb: (List<MyTicket>?, OrderWindowRequest.OrderWindow?, Error?) -> Unit) = worker.execute {
        try {
            // Makes two requests: the tickets of the window, then all order windows to find that
            // window. The window is null when its id is not among them.
            val token = loggedIn()
            val tickets = post(MY_TICKETS, MyTickets.Payload(orderWindowID = orderWindowId), MyTickets.Payload.serializer(), MyTickets.Response.serializer(), token)
            val window = OrderWindowRequest(OrderWindowRequest.Payload(OrderWindowRequest.Payload.OrderWindowType.all))
                .send(config, token).orderWindows?.firstOrNull { it.id == orderWindowId }
            cb(tickets.myTickets.map(MyTicket::fromRequestData), window, null)
        } catch (e: Exception) {
            cb(null, null, requestError(e, null))
        }
    }

    fun getMyTickets(from: String, to: String, maxNumber: Int, index: Int, cb: (List<MyTicket>?, Error?) -> Unit) = worker.execute {
        request(cb) {
            post(MY_TICKETS, MyTickets.Payload(from = from, to = to, maxNumber = maxNumber, index = index),
                MyTickets.Payload.serializer(), MyTickets.Response.serializer(), loggedIn())
                .myTickets.map(MyTicket::fromRequestData)
        }
    }

    fun getTicketDetails(ticketId: Long, cb: (MyTicket?, Error?) -> Unit) = worker.execute {
        request(cb) {
            val response = TicketDetailsRequest(TicketDetailsRequest.Payload(ticketId)).send(config, loggedIn())
            // A response without a ticket is reported as RequestFailed.
            MyTicket.fromRequestData(response.ticket ?: throw ControllerException(ErrorCode.RequestFailed))
        }
    }

    fun getCiBoTicketDetails(id: Long, cb: (CiBoTicketDetails?, Error?) -> Unit) = worker.execute {
        request(cb) {
            post(CIBO_TICKET_DETAILS, net.belteria.cibo.http.models.CiBoTicketDetails.Payload(id),
                net.belteria.cibo.http.models.CiBoTicketDetails.Payload.serializer(),
                net.belteria.cibo.http.models.CiBoTicketDetails.Response.serializer(), loggedIn()).ticketDetails
        }
    }

    fun getAttributeList(usage: Int, cb: (List<AttributeList.Response.Attribute>?, Error?) -> Unit) = worker.execute {
        request(cb) {
            post(ATTRIBUTE_LIST, AttributeList.Payload(usage), AttributeList.Payload.serializer(), AttributeList.Response.serializer(), loggedIn())
                .attributes
        }
    }

    // Inside

    private fun checkOut(stop: Stop, type: CheckOutRequest.Payload.CheckOutType) {
        val trip = currentTrip
        // An expired login does not block a check-out: the token stored with the trip is used
        // instead.
        val token = getAccessToken() ?: trip?.token
        if (trip == null || token == null) {
            val error = Error(if (trip == null) ErrorCode.NoActiveCheckIn else ErrorCode.UserNotLoggedIn, ErrorLocation.CheckOut)
            delegates.forEach { it.onCheckOutFailed(error) }
            return
        }
        try {
            val response = CheckOutRequest(
                CheckOutRequest.Payload(
                    stop = stop.name,
                    stopId = stop.globalId,
                    coord = listOfNotNull(stop.wgs84),
                    tripId = trip.ticket.tripId,
                    checkOutDate = DateTime().plus(config.timeDifference ?: 0),
                    checkOutType = type,
                    journeyPlanner = CheckOutRequest.Payload.JourneyPlanner.NoJourneyCalculation,
                    commonOptions = trip.checkInPayload.commonOptions
                )
            ).send(config, token)
            // An error in the response body is thrown as a RequestException with status 200.
            // requestError then reports it as RequestFailed with the server's message nested
            // inside.
            response.error?.let { throw RequestException(200, it) }
            // The events are taken before supervision stops. The stored trip is dropped before the
            // upload, so a failed upload does not keep the user checked in.
            val events = supervisor?.events.orEmpty()
            stopSupervising()
            keep(null)
            uploadEvents(trip, events, token)
            val checkInData = CheckInData.fromCheckInPayload(trip.checkInPayload)
            delegates.forEach { it.onDidCheckOut(CheckOutData.fromResponse(response), checkInData) }
        } catch (e: Exception) {
            delegates.forEach { it.onCheckOutFailed(requestError(e, ErrorLocation.CheckOut)) }
        }
    }

    /** The trip's events go to the tracking URL; a failure is only logged. */
    private fun uploadEvents(trip: CurrentTrip, events: List<Event>, token: String) {
        // With no events, nothing is sent. Otherwise the first and last event times bound the
        // bundle.
        if (events.isEmpty()) return
        runCatching {
            TrackingBundleRequest(
                Bundle(
                    deviceToken = token,
                    tripId = trip.ticket.tripId,
                    additionalInfo = Bundle.AdditionalInfo.createWithContext(context),
                    timestamps = Bundle.Timestamps(events.first().datetime, events.last().datetime, DateTime()),
                    events = events
                )
            ).send(config, token)
        }.onFailure { logger.warn(it) { "tracking bundle not sent" } }
    }

    private fun keep(trip: CurrentTrip?) {
        prefs.edit().apply {
            // commit writes synchronously, so another controller sees the stored or removed trip
            // as soon as this returns.
            if (trip == null) remove(KEY_TRIP) else putString(KEY_TRIP, json.encodeToString(CurrentTrip.serializer(), trip))
        }.commit()
    }

    /** The nets the app handed in with the check-in ("stop_nets"), if any. */
    private fun stopNets(data: CheckInData): List<String> =
        runCatching { data.toStopInfo().nets?.map { it.name } }.getOrNull().orEmpty()

    /**
     * Throws a ControllerException, which requestError reports as UserNotLoggedIn.
     */
    private fun loggedIn(): String = getAccessToken() ?: throw ControllerException(ErrorCode.UserNotLoggedIn)

    /**
     * The callback for a result sits outside the try, so an exception thrown by the callback
     * itself is never reported as a second, failed answer.
     */
    private fun <T> request(cb: (T?, Error?) -> Unit, block: () -> T) {
        val result = try {
            block()
        } catch (e: Exception) {
            return cb(null, requestError(e, null))
        }
        cb(result, null)
    }

    private fun <P, R> post(endPoint: String, payload: P, payloadSerializer: KSerializer<P>, responseSerializer: KSerializer<R>, token: String?): R {
        val answer = CiCoRequest.exchange(config.baseUrl.trim('/') + endPoint, HTTPMethod.POST, json.encodeToString(payloadSerializer, payload), token, endPoint)
        return json.decodeFromString(responseSerializer, answer)
    }

    private fun requestError(e: Exception, location: ErrorLocation?): Error {
        logger.warn(e) { "request failed" }
        // SocketTimeoutException is matched before IOException because it is a subclass of it.
        // Otherwise a timeout would be reported as NoInternetConnection.
        return when (e) {
            is ControllerException -> Error(e.code, location)
            is SocketTimeoutException -> Error(ErrorCode.RequestTimeOut, location)
            is RequestException -> when {
                // A 401 means the token was refused, whatever the body says.
                e.status == 401 -> Error(ErrorCode.UserNotLoggedIn, location)
                e.error != null -> Error(ErrorCode.RequestFailed, location, Error(e.error.messageID, e.error.message))
                else -> Error(ErrorCode.RequestFailed, location)
            }
            is java.io.IOException -> Error(ErrorCode.NoInternetConnection, location)
            else -> Error(ErrorCode.UnknownError, location)
        }
    }

    /**
     * Whenever the location permission is granted, LocationServicesDisabled is reported, even when
     * the real cause is a missing last fix.
     */
    private fun locationError(): Error = Error(
        when {
            !hasLocationPermissionImpl(context, Permissions.LocationPermission.WhenInUse) -> ErrorCode.MissingLocationPermission
            else -> ErrorCode.LocationServicesDisabled
        }
    )

    private val locationManager get() = context.ctx.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    /** The device's last position, or null without permission, location services or a fix. */
    @SuppressLint("MissingPermission")
    private fun position(): Coordinate? {
        if (!hasLocationPermissionImpl(context, Permissions.LocationPermission.WhenInUse) || !isLocationServiceEnabledImpl(context)) return null
        // Only the GPS provider's last known fix is used. No new fix is requested.
        return locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER)?.let { Coordinate(it.latitude, it.longitude) }
    }

    private fun nearestStop(): Stop? = position()?.let { StopData.near(it, NEARBY_RADIUS).firstOrNull()?.stop }

    // Supervision

    private fun startSupervising(trip: CurrentTrip) {
        // Supervision does nothing when this controller doesn't supervise, or when the trip is
        // already supervised, such as a resume in the same process. Otherwise any supervisor of
        // another trip is stopped first.
        if (!supervises || supervisor?.tripId == trip.ticket.tripId) return
        supervisor?.stop()
        // The supervisor is stored in the companion, so a later check-out from any controller can
        // stop it.
        supervisor = Supervisor(trip.ticket.tripId, config.supervisorRules(trip.ticket, config)).also { it.start() }
    }

    private fun stopSupervising() {
        supervisor?.stop()
        supervisor = null
    }

    /**
     * Applies the rules to each event of the tracking while checked in (the device's positions,
     * the stops found and lost): raises their notifications and checks out where a rule says so.
     */
    internal inner class Supervisor(val tripId: String, private val rules: List<Rule>) : TrackingController.Listener {
        /**
         * Every event seen while the trip is current is collected, then uploaded at check-out.
         */
        val events = CopyOnWriteArrayList<Event>()
        private val tracking = ControllerFactory.createInternal(context, TrackingConfiguration(StopInfoProviderConfiguration(false)), this)

        fun start() {
            // Without the location permission, tracking is not started, but the supervisor stays
            // registered for its trip.
            if (!hasLocationPermissionImpl(context, Permissions.LocationPermission.WhenInUse)) return
            tracking.start()
        }

        fun stop() {
            tracking.stop()
        }

        override fun onUpdate(event: Event) = onEvent(event)

        /**
         * Tracking calls arrive on its own thread and are moved onto the worker, so rule decisions
         * are queued behind any check-in or check-out already running.
         */
        fun onEvent(event: Event): Unit = worker.execute {
            // If the stored trip has changed, for example after a check-out elsewhere, the
            // supervisor stops itself. It clears the shared slot only if that slot still holds
            // this supervisor.
            if (currentTrip?.ticket?.tripId != tripId) {
                stop()
                if (supervisor === this) supervisor = null
                return@execute
            }
            events.add(event)
            // Every rule is checked before any decision is acted on. Decisions are then handled in
            // rule order.
            for (decision in rules.mapNotNull { it.check(event) }) {
                // The stop is the event's first stop, using its parent's name and id when present.
                // Failing that, it is the nearest known stop within STOP_RADIUS of the event's
                // position, or a nameless stop at that position. Failing both, it is null.
                val stop = event.stopInfo?.firstOrNull()?.let { Stop(it.parentName ?: it.name ?: "", it.parentId ?: it.id, it.coordinate?.lat, it.coordinate?.lon) }
                    ?: event.location?.wgs84?.let { StopData.near(it, STOP_RADIUS).firstOrNull()?.stop ?: Stop("", "", it.lat, it.lon) }
                val forced = decision.checkOutType != null
                notifications.displayNotification(
                    Notification.create(decision.code, forced, stop, event.datetime, decision.maxDuration, decision.currentDuration)
                )
                if (forced) {
                    // A forced decision checks out at once and skips the remaining decisions of
                    // this event.
                    checkOut(stop ?: currentTrip!!.checkInStop, decision.checkOutType!!)
                    return@execute
                }
            }
        }

        fun onContinue(notificationCode: Int) {
            // Without any event yet, the rules receive a bare location-update event.
            val event = events.lastOrNull() ?: Event(Event.Action.LocationUpdate)
            rules.forEach { it.onContinue(event) }
            logger.debug { "continue after notification $notificationCode" }
        }
    }

    /**
     * Carries an ErrorCode, so requestError passes it on unchanged.
     */
    private class ControllerException(val code: ErrorCode) : Exception(code.name)

    internal companion object {
        /**
         * The preferences file shared by every controller of the app.
         */
        const val PREFERENCES = "net.belteria.cibo"
        private const val KEY_TOKEN = "AccessToken"
        private const val KEY_TOKEN_EXPIRY = "AccessTokenExpiry"
        private const val KEY_TRIP = "CurrentTrip"
        /**
         * Both radii are compared with Coordinate distances in metres, matching the kilometre of
         * getNearbyStops.
         */
        private const val NEARBY_RADIUS = 1000.0
        private const val STOP_RADIUS = 150.0

        /** The backend's paths that no request class names. */
        private const val CHECK_IN = "/CiCo/CheckIn"
        private const val MY_TICKETS = "/CiCo/MyTickets"
        private const val CIBO_TICKET_DETAILS = "/CiCo/CiBoTicketDetails"
        private const val ATTRIBUTE_LIST = "/CiCo/AttributeList"

        /** The one trip of the device is supervised once, by the service's controller; every controller reaches it. */
        @Volatile
        private var supervisor: Controller.Supervisor? = null

        /** The controller made last, for the notification actions. */
        @Volatile
        var active: Controller? = null
    }
}
