/*
 * Gives each notification kind a fixed Int code, which Notification stores and serializes, and
 * looks kinds back up from that Int.
 */
package net.belteria.cibo

enum class NotificationCode(val code: Int) {

    MaxTravelTimeExceeded(1),
    MaxTravelTimeExceededWarning(2),
    MaxTravelTimeExceededLastWarning(3),

    LeftValidTrafficNetwork(4),
    MissingLocationPermission(5),
    DetectedMockLocation(6),

    MaxStopStayDurationExceeded(7),
    MaxStopStayDurationExceededWarning(8),
    MaxStopStayDurationExceededLastWarning(9),

    RemindToCheckOut(10),

    ExitVehicleNoTransitStationBeOut(11),
    ExitVehicleNoTransitStationSuggestion(12),

    StoppedUsingPublicTransportBeOut(13),
    StoppedUsingPublicTransportWarning(14),
    StoppedUsingPublicTransportSuggestion(15),

    CheckOutStarted(16),
    CheckOutFinished(17);


    companion object {
        /**
         * Scans the entries in order; an Int that matches no kind, such as 0 or 18, yields null
         * rather than an exception.
         */
        fun fromCode(code: Int) = entries.firstOrNull { it.code == code }
    }
}
