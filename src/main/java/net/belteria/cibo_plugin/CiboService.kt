/*
 * Runs an Android foreground service that owns a controller and relays between it and a client
 * bound in the same process. Start intents supply the backend organization, client and URL, plus
 * the activity class the notification opens. onStartCommand stores these values, shows the
 * foreground notification, and then builds the controller with this service as its delegate. A
 * bound client gets the instance through LocalBinder, sets a CiboServiceListener, and calls the
 * public methods, which forward to the controller. The controller's callbacks return through the
 * delegate overrides, which convert results to JSON with JsonConverterHelper for the listener and
 * update the notification.
 */
package net.belteria.cibo_plugin

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Binder
import android.os.Build
import android.os.IBinder

import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

import kotlinx.serialization.InternalSerializationApi

import net.belteria.cibo.CheckInData
import net.belteria.cibo.CheckOutData
import net.belteria.cibo.Controller
import net.belteria.cibo.ControllerFactory
import net.belteria.cibo.Error
import net.belteria.cibo.Ticket
import net.belteria.common.logger.Configuration
import net.belteria.common.logger.LoggingLevel

@InternalSerializationApi
class CiboService : Service(), Controller.Delegate {
    /**
     * Both startForeground and the check-in notify call use this ID, so the check-in text replaces
     * the foreground notification instead of adding a second one.
     */
    private val NOTIFICATION_ID = 120
    /**
     * Holds the JSON from the CHECK_IN_DATA extra. checkIn prefers it over its own argument, and
     * nothing in this class clears it.
     */
    private var checkInDataJson: String? = null
    /**
     * Set to whichever of CHECK_IN_DATA or RESUME_CONTROLLER was last found on a start intent. If
     * both are present, RESUME_CONTROLLER wins because it is checked second.
     */
    var latestAction: String? = null
    private var serviceListener: CiboServiceListener? = null
    private var ciboController: Controller? = null
    /**
     * These four fields keep their values across start commands within one process. onStartCommand
     * stops the service while any of them is null.
     */
    private var activityClassName: String? = null
    private var organization: String? = null
    private var client: String? = null
    private var url: String? = null

    /**
     * Gives clients bound in the same process a direct reference to this instance.
     */
    inner class LocalBinder : Binder() {
        val service: CiboService
            get() = this@CiboService
    }

    private val binder = LocalBinder()

    override fun onBind(intent: Intent): IBinder {
        return binder
    }

    /**
     * Replaced with a new builder on each createNotification call.
     */
    var builder: Notification.Builder? = null

    override fun onCreate() {
        super.onCreate()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {

        // Each extra overwrites its field only when present, so an intent that carries only some
        // extras keeps the earlier values for the rest.
        if (intent != null) {

            // Check info from intent

            if (intent.hasExtra(CHECK_IN_DATA)) {
                latestAction = CHECK_IN_DATA
                checkInDataJson = intent.getStringExtra(CHECK_IN_DATA)
            }
            if (intent.hasExtra(RESUME_CONTROLLER)) {
                latestAction = RESUME_CONTROLLER
            }

            if (intent.hasExtra(ACTIVITY_CLASS_NAME)) {
                activityClassName = intent.getStringExtra(ACTIVITY_CLASS_NAME)
            }
            if (intent.hasExtra(BACKEND_ORGANIZATION)) {
                organization = intent.getStringExtra(BACKEND_ORGANIZATION)
            }
            if (intent.hasExtra(BACKEND_CLIENT)) {
                client = intent.getStringExtra(BACKEND_CLIENT)
            }
            if (intent.hasExtra(BACKEND_URL)) {
                url = intent.getStringExtra(BACKEND_URL)
            }
        }

        // Initialize Notifications with Default Content
        createNotificationChanneld()

        // A restart in a new process brings a null intent and no stored values to run with.
        if (activityClassName == null || organization == null || client == null || url == null) {
            stopSelf()
            return Service.START_NOT_STICKY
        }

        val notificationText = this.resources.getString(R.string.cibo_service_description_setup)
        val notification = createNotification(notificationText)
        // This runs after the null check because createNotification dereferences activityClassName
        // with !!.
        startForeground(NOTIFICATION_ID, notification)

        // The backend extras must have been delivered by this or an earlier start intent; the
        // fields keep their last value, so a bare restart reuses them, while a start without
        // them has already stopped the service above.
        initController(organization!!, client!!, url!!)

        // START_STICKY lets the system recreate the service after it is killed. That restart
        // carries a null intent and relies on the stored fields.
        return Service.START_STICKY
    }

    private fun initController(organization: String, client: String, url: String) {
        // commit writes the flag synchronously, so it is stored before ControllerFactory.create
        // runs.
        applicationContext.applicationContext.getSharedPreferences(
                "net.belteria.cibo",
                Context.MODE_PRIVATE
        ).edit().putBoolean("CreateNonServiceController", true)
                .commit()

        ciboController =
                ControllerFactory.create(
                        organization,
                        client,
                        url,
                        this,
                        null
                )
        // Registering as a delegate routes the controller's callbacks to the override methods
        // below.
        ciboController?.addDelegate(this)
        // Sets the shared logger configuration to DEBUG each time a controller is built.
        Configuration.logLevel = LoggingLevel.DEBUG

    }

    private fun createNotificationChanneld() {
        // Notification channels exist only from Android O onward, and older versions post without
        // one. Creating a channel whose ID already exists does not add a second one, so this can
        // run on every start.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationManager =
                    getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

            val notificationChannel =
                    NotificationChannel(
                            notificationChannelId,
                            this.resources.getString(R.string.cibo_service_title),
                            NotificationManager.IMPORTANCE_HIGH
                    )

            notificationChannel.description = this.resources.getString(R.string.cibo_service_title)
            notificationChannel.enableLights(true)
            notificationChannel.lightColor = Color.RED
            notificationChannel.enableVibration(true)
            notificationChannel.vibrationPattern = longArrayOf(100, 200, 300, 400)
            notificationManager.createNotificationChannel(notificationChannel)
        }
    }

    private fun createNotification(
            displayText: String
    ): Notification {
        // Class.forName throws if the supplied activity class name cannot be found.
        val notificationIntent = Intent(this, Class.forName(activityClassName!!))
            // This extra lets the opened activity tell that it was launched from this
            // notification.
            notificationIntent.putExtra(ACTIVE_CHECK_IN_CLICKED, ACTIVE_CHECK_IN_CLICKED)

        notificationIntent.action = Intent.ACTION_MAIN
        notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER)
        // Android 12 and later require a mutability flag. Immutable is enough here because nothing
        // fills in the intent later.
        val pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE)

        builder =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // From Android O onward the builder must name the channel created in
                    // createNotificationChanneld.
                    Notification.Builder(this, notificationChannelId)
                } else {
                    Notification.Builder(this)
                }

        val notification = builder!!
                .setContentTitle(this.resources.getString(R.string.cibo_service_title))
                .setContentText(displayText)
                .setContentIntent(pendingIntent)
                .setSmallIcon(R.mipmap.ic_launcher)
                .build()

        return notification
    }

    // Public Methods

    fun stopService(){
        // Only calls stopSelf. The listener and the controller references are left as they are.
        this.stopSelf()
    }

    fun setListener(listener: CiboServiceListener) {
        serviceListener = listener
    }

    fun removeListener() {
        serviceListener = null
    }

    fun updateLogin(accessToken: String?, expiresIn: String?) {
        // Does nothing unless both values are present. expiresIn must be a decimal integer string,
        // or toLong throws NumberFormatException.
        if (accessToken == null || expiresIn == null) {
            return
        }

        // If no controller has been built yet, the token is dropped.
        ciboController?.setAccessToken(accessToken, expiresIn.toLong())
    }

    fun checkIn(actualCheckInDataJson: String? = null) {

        // Example: if JSON from a start intent is stored and a caller passes different JSON, the
        // check-in still uses the stored JSON.
        if (checkInDataJson == null && actualCheckInDataJson == null) {
            return
        }

        val checkInData = JsonConverterHelper.convertJsonToCheckInData(
                checkInDataJson ?: actualCheckInDataJson!!
        )
        ciboController?.checkIn(checkInData)
        return
    }

    fun checkOut(stopJson: String) {
        ciboController?.checkOut(JsonConverterHelper.convertJsonToStop(stopJson))
    }

    fun resumeCurrentTrip() {

        // The !! throws if no controller exists. The Boolean result is sent in its string form,
        // "true" or "false".
        val resumeResult = ciboController?.resumeCurrentTrip()!!

        serviceListener?.onHandleData(
                JsonConverterHelper.addTypeToJson(
                        JsonConverterHelper.RESUME_TRIP_RESULT,
                        resumeResult.toString()
                )
        )

        // A failed resume also asks the listener to stop the service.
        if (!resumeResult) {
            serviceListener?.onStopService()
        }
    }

    // Cibo Controller Delegate

    override fun onCheckInFailed(error: Error) {
        serviceListener?.onHandleError(
                JsonConverterHelper.convertErrorToJson(
                        JsonConverterHelper.ERROR_CHECK_IN_FAILED,
                        error
                )
        )

        // Unlike onCheckOutFailed, a failed check-in also asks the listener to stop the service.
        serviceListener?.onStopService()
    }

    override fun onCheckOutFailed(error: Error) {
        serviceListener?.onHandleError(
                JsonConverterHelper.convertErrorToJson(
                        JsonConverterHelper.ERROR_CHECK_OUT_FAILED,
                        error
                )
        )
    }

    override fun onDidCheckIn(forRequest: CheckInData, ticket: Ticket) {
        serviceListener?.onHandleData(
                JsonConverterHelper.convertDidCheckInParametersToJson(
                        forRequest,
                        ticket
                )
        )

        // The template's -time-, -date- and -from- markers are replaced with the ticket's start
        // time, its start date and the stop name.
        val notificationText = this.resources
            .getString(R.string.cibo_service_check_in_template)
            .replace("-time-", getFormattedTime(ticket.validFrom, "HH:mm"))
            .replace("-date-", getFormattedTime(ticket.validFrom, "dd.MM.yy"))
            .replace("-from-", forRequest.stop.name)

        val notification = createNotification(notificationText)

        val notificationManager =
            getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.notify(NOTIFICATION_ID, notification)
    }

    private fun getFormattedTime(timeAsString: String, format: String): String {
        // Any failure, including empty or malformed input, yields "n.a.". The output uses the
        // device's default time zone and locale.
        return try {
            // Keeps only the text before the first dot, which drops fractional seconds and
            // anything after them, since the parse pattern has no field for them.
            val timeAsStringWithoutMillisec = timeAsString.split(".").first()

            val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault())
            sdf.timeZone = TimeZone.getTimeZone("UTC")
            // The stamp is read as UTC. parse(String) ignores any characters that follow the
            // matched seconds.
            val startData = sdf.parse(timeAsStringWithoutMillisec)

            // get formatted time using the SimpleDateFormat class
            SimpleDateFormat(format).format(startData)
        } catch (e: Exception) {
            "n.a."
        }
    }

    override fun onDidCheckOut(checkOutData: CheckOutData, checkInData: CheckInData) {
        serviceListener?.onHandleData(
                JsonConverterHelper.convertDidCheckOutParametersToJson(
                        checkInData,
                        checkOutData
                )
        )
        // After the check-out result is forwarded, the listener is asked to stop the service.
        serviceListener?.onStopService()
    }

    override fun onDisplayNotification(notification: net.belteria.cibo.Notification) {
        serviceListener?.onHandleData(
                JsonConverterHelper.convertDisplayNotificationToJson(notification)
        )
    }

    override fun onDidLogin() {
        serviceListener?.onDidLogin()
    }

    override fun onLoginFailed(error: Error) {
        // Unlike the other callbacks, this passes the Error object as is instead of converting it
        // to JSON.
        serviceListener?.onDidLoginFailed(error)
    }

    override fun onDidLogout() {
        // Don't implement
    }

    companion object {
        // String Extras/ Actions and KEYS
        const val ACTIVE_CHECK_IN_CLICKED = "ACTIVE_CHECK_IN_CLICKED"
        /**
         * These are intent extra keys read in onStartCommand. For CHECK_IN_DATA and
         * RESUME_CONTROLLER only the key's presence sets latestAction, while the others supply
         * string values.
         */
        const val BACKEND_ORGANIZATION = "BACKEND_ORGANIZATION"
        const val BACKEND_CLIENT = "BACKEND_CLIENT"
        const val BACKEND_URL = "BACKEND_URL"
        const val CHECK_IN_DATA = "CHECK_IN_DATA"
        const val RESUME_CONTROLLER = "RESUME_CONTROLLER"
        const val ACTIVITY_CLASS_NAME = "ACTIVITY_CLASS_NAME"

        // Notification Channel
        const val notificationChannelId = "CiBoChannelId"
    }

    // Cibo Plugin Service Notification Actions
    fun handleNotificationAction(notificationCode: Int, actionCode: Int) {
        // The codes go to the controller unchanged. Nothing happens if no controller exists yet.
        ciboController?.handleNotificationAction(notificationCode, actionCode)
    }
}
