/*
 * Runs navigation as a foreground service. onStartCommand reads the journey, configuration and
 * record-path extras, posts an ongoing notification, and creates one navigation manager: a live
 * one through NavigationFactory, or one that replays a record read from assets. A client in the
 * same process binds through LocalBinder and calls setListener. The service implements
 * NavigationManager.Listener itself and relays the manager's callbacks to that client. The last
 * state change is kept so that a listener attached later receives it at once.
 */
package net.belteria.navigation_plugin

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
import java.io.BufferedReader
import java.io.InputStreamReader
import net.belteria.efa.model.Journey
import net.belteria.navigation.Action
import net.belteria.navigation.NavigationFactory
import net.belteria.navigation.NavigationManager
import net.belteria.navigation.PlaybackNavigationManger
import net.belteria.navigation.Record
import net.belteria.navigation.StateChange

class NavigationService : Service(), NavigationManager.Listener {
    /**
     * The same ID goes to startForeground on every start command, so a repeated start updates the
     * one notification instead of adding another.
     */
    private val notificationID = 122
    /**
     * Holds the single client that receives relayed callbacks; while it is null, those callbacks
     * are dropped.
     */
    private var serviceListener: NavigationManager.Listener? = null
    private var navigationController: NavigationManager? = null
    private val binder = LocalBinder()
    /**
     * Holds the latest state change, with its journey filled in from the one before when it is
     * missing; setListener replays it to each new listener.
     */
    private var lastStateChange: StateChange? = null
    /**
     * Keeps its value across start commands until an intent carries ACTIVITY_CLASS_NAME again;
     * createNotification needs it to build the tap intent.
     */
    private var activityClassName : String? = null

    /**
     * When both extras are present, START_NAVIGATION wins because it is checked second.
     */
    private var latestAction: String? = null

    private var notificationBuilder: Notification.Builder? = null

    companion object {
        const val JOURNEY = "JOURNEY"
        const val CONFIGURATION = "CONFIGURATION"
        const val RECORD_PATH = "RECORD_PATH"
        const val START_NAVIGATION = "START_NAVIGATION"
        const val START_NAVIGATION_PLAYBACK = "START_NAVIGATION_PLAYBACK"
        const val RESUME_NAVIGATION = "RESUME_NAVIGATION"
        const val ACTIVITY_CLASS_NAME = "ACTIVITY_CLASS_NAME"
        const val ACTIVE_CHECK_IN_CLICKED = "ACTIVE_CHECK_IN_CLICKED"

        const val notificationChannelId = "NavigationChannelId"
    }

    /**
     * onBind returns this binder, so a client in the same process can cast it and call the
     * service's public methods directly.
     */
    inner class LocalBinder : Binder() {
        fun getService(): NavigationService {
            return this@NavigationService
        }
    }

    override fun onBind(intent: Intent): IBinder = binder

    override fun onCreate() {
        super.onCreate()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val journey = intent?.getStringExtra(JOURNEY)
        val configuration = intent?.getStringExtra(CONFIGURATION)
        val recordPath: String? = intent?.getStringExtra(RECORD_PATH)

        intent?.run {
            if (hasExtra(RESUME_NAVIGATION)) latestAction = RESUME_NAVIGATION
            if (hasExtra(START_NAVIGATION)) latestAction = START_NAVIGATION

            when {
                hasExtra(ACTIVITY_CLASS_NAME) -> activityClassName = getStringExtra(ACTIVITY_CLASS_NAME)
            }
        }

        // On API 26 and later, the channel must exist before a notification built with its ID can
        // be shown.
        createNotificationChanneld()
        val notificationText = resources.getString(R.string.navigation_service_title)
        val myNotification: Notification? = createNotification(notificationText, resources.getString(R.string.navigation_service_title))

        // createNotification returns null when the activity class name is unset or cannot be
        // loaded; the service is then not moved to the foreground.
        if(myNotification != null) {
            startForeground(notificationID, myNotification)
        }


        // If journey, configuration and record path all arrive, the live manager is created here
        // first, and the playback call below keeps it, because both calls create a manager only
        // when none exists.
        if ((journey != null) && (configuration != null)) {
           val journeyObj = JsonConverterHelper.decodeJourney(journey)
           val configuratorObj = JsonConverterHelper.decodeConfig(configuration)
           startNavigation(journeyObj, configuratorObj)
        }

        if ((recordPath != null) && (configuration != null)) {
           // The record path names a file inside the app's assets, which is read whole as text
           // before decoding.
           val recordsJson = assets.open(recordPath).bufferedReader().use{ it.readText()}
           val configuratorObj = JsonConverterHelper.decodeConfig(configuration)
           startNavigationPlayback(JsonConverterHelper.decodeRecord(recordsJson), configuratorObj)
        }

        // After a restart by the system the intent can be null, so every extra read above yields
        // null and no navigation starts.
        return START_STICKY
    }

    private fun createNotificationChanneld() {
        // Notification channels exist only on API 26+
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            val importance = NotificationManager.IMPORTANCE_LOW
            val mChannel = NotificationChannel(notificationChannelId, resources.getString(R.string.navigation_service_title), importance)
            mChannel.enableLights(true)
            mChannel.lightColor = Color.RED
            mChannel.enableVibration(true)
            mChannel.vibrationPattern = longArrayOf(100, 200, 300, 400)
            notificationManager.createNotificationChannel(mChannel)
        }
    }

    /**
     * The elvis operator keeps any running manager, so a second start is ignored until
     * stopNavigation clears the field.
     */
    fun startNavigation(initialJourney: Journey, configuration: NavigationManager.Configuration) {
        navigationController = navigationController ?: NavigationFactory.create(configuration, listener = this, initialJourney, applicationContext)
    }

    /**
     * Unlike the live manager, the playback manager is built without a context and replays the
     * decoded record.
     */
    fun startNavigationPlayback(record: Record, configuration: NavigationManager.Configuration) {
        navigationController =  navigationController ?:PlaybackNavigationManger(configuration,listener = this,record, )
    }

    /**
     * Returns null while no navigation manager exists.
     */
    fun getAvatarActions(): List<Action>? {
        return navigationController?.avatarActions
    }

    fun performAction(value: Action.Type) {
        navigationController?.performAction(value)
    }

    /**
     * Clearing the field after stop() lets the next start call create a fresh manager.
     */
    fun stopNavigation() {
        navigationController?.stop()
        navigationController = null
    }

    fun recalculateFromCoordinate(lat: Double, lon: Double) {
        navigationController?.recalculateFromCoordinate(lat, lon)
    }

    private fun createNotification(title: String, descriptionText: String?= null): Notification? {
        try {
            // The !! throws when no class name has been received; the catch below turns that, or a
            // class that cannot be found, into a null result.
            val appClass = Class.forName(activityClassName!!)

            val replyIntent = Intent(this,appClass )

            replyIntent.apply {
                putExtra(ACTIVE_CHECK_IN_CLICKED, ACTIVE_CHECK_IN_CLICKED)
                action = Intent.ACTION_MAIN
                addCategory(Intent.CATEGORY_LAUNCHER)
            }

            // FLAG_IMMUTABLE exists from API 23 on; Android 12 and later require an explicit
            // mutability flag for getActivity.
            val flag = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            else PendingIntent.FLAG_UPDATE_CURRENT

            val replyPendingIntent: PendingIntent =
                PendingIntent.getActivity(this, 0, replyIntent, flag)

            notificationBuilder = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                Notification.Builder(this, notificationChannelId)
            } else {
                Notification.Builder(this)
            }

            // The return inside also exits createNotification with the built notification, so the
            // final return null is reached only after an exception.
            with(notificationBuilder!!) {
                setOngoing(true)

                if (descriptionText != null) {
                    setContentText(descriptionText)
                }

                setContentTitle(title).setContentIntent(replyPendingIntent).setSmallIcon(R.mipmap.ic_launcher)
            }.also {
                return it.build()
            }
        }catch (e : Exception){
            e.printStackTrace()
        }
        return null
    }

    /**
     * The navigation manager calls these methods because this service was passed to it as its
     * listener; each one forwards its arguments to the current client, if there is one.
     */
    override fun onVehicleInfoUpdate(lineId: String?, serviceList: List<String>) {
        serviceListener?.onVehicleInfoUpdate(lineId, serviceList)
    }

    override fun onVehicleInfoResponse(result: Int, code: Int) {
        serviceListener?.onVehicleInfoResponse(result, code)
    }

    override fun onLocationUpdate(latitude: Double, longitude: Double, accuracy: Int) {
        serviceListener?.onLocationUpdate(latitude, longitude, accuracy)
    }

    override fun onStateChange(change: StateChange) {
        // For example, a change with no journey that follows a change with journey J is stored
        // carrying J; the stored copy is what setListener later replays.
        val changeWithJourney = change.copy(journey = change.journey ?: lastStateChange?.journey)
        lastStateChange = changeWithJourney
        serviceListener?.onStateChange(change)
    }

    override fun onStopNavigation() {
        serviceListener?.onStopNavigation()
    }

    /**
     * Only stops the service; the navigation manager is stopped by stopNavigation.
     */
    fun stopService () {
       stopSelf()
    }

    /**
     * Replaces any earlier listener and sends it the kept state change at once, if one exists.
     */
    fun setListener(listener: NavigationManager.Listener) {
        serviceListener = listener
        lastStateChange?.let { listener.onStateChange(it) }
    }

    /**
     * lastStateChange is still updated after this, so the next listener receives the latest state.
     */
    fun removeListener() {
        serviceListener = null
    }
}
