package net.belteria.push.data

import kotlinx.serialization.Serializable

/*
 * The push service's bodies, with the members that their callers set and read.
 */

/** The app's registration with the push service: the device's push token and the language of its notifications. */
@Serializable
data class Profile(val deviceToken: String, val language: String)

/** A subscription to notifications about the line, stop or trip with that [id]. */
@Serializable
data class Subscription(val id: String) {
    /** Its name is the last segment of the subscription paths. */
    enum class Type { Service, Stop, Trip }
}

/** A kept subscription to a line: [subscriptionId] is the id that unsubscribe takes, [id] the line's. */
@Serializable
data class NotificationLine(val subscriptionId: Long, val id: String)

/** A kept subscription to a stop. */
@Serializable
data class NotificationStop(val subscriptionId: Long, val id: String)

/** A kept subscription to a connection or trip. */
@Serializable
data class NotificationConnectionOrTrip(val subscriptionId: Long, val id: String)
