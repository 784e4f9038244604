package net.belteria.push.data

import kotlinx.serialization.Serializable

/*
 * The push service's bodies. No file reads or sets a field of them, so none is declared here.
 */

/** The app's registration with the push service. */
@Serializable
class Profile

/** A subscription to notifications about a line, a stop or a trip. */
@Serializable
class Subscription {
    /** Its name is the last segment of the subscription paths. */
    enum class Type { Service, Stop, Trip }
}

@Serializable
class NotificationLine

@Serializable
class NotificationStop

@Serializable
class NotificationConnectionOrTrip
