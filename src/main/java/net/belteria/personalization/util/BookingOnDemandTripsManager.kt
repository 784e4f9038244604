/*
 * Wraps the booking-on-demand HTTP calls for fetching, adding and deleting trips. Each method logs
 * a trace line, makes one suspend call and turns the returned kotlin Result into a pair of value
 * and BelteriaError, using the extensions in ErrorExceptionKt. The manager keeps no state besides
 * its logger.
 */
package net.belteria.personalization.util

import net.belteria.common.error.BelteriaError
import net.belteria.common.logger.Logger
import net.belteria.common.logger.Logging
import net.belteria.personalization.data.BookingOnDemandTrip
import net.belteria.personalization.data.MainRequestParameters
import net.belteria.personalization.http.HTTP

/**
 * One logger, tagged PersonalizationLib, is shared by all three calls.
 */
class BookingOnDemandTripsManager { private val logger: Logger = Logging.logger("PersonalizationLib")

    /**
     * Returns both outcomes as a pair instead of throwing, so callers check the second element for
     * a BelteriaError.
     */
    suspend fun requestBookingOnDemandTrips(token: String, minDate: String,
                                            mainRequestParameters: MainRequestParameters
    ): Pair<List<BookingOnDemandTrip>?, BelteriaError?> {
        logger.trace("BookingOnDemandTripsManager") { "requestBookingOnDemandTrips" }
        val result = HTTP.BookingOnDemand.get(mainRequestParameters, token, minDate)
        // On success the pair is (list, null); on failure getOrNull gives null and errorOrNull
        // unwraps the BelteriaError.
        return Pair(result.getOrNull(), result.errorOrNull())
    }

    suspend fun addBookingOnDemandTrip(
        token: String,
        bookingOnDemandTrip: BookingOnDemandTrip,
        mainRequestParameters: MainRequestParameters
    ): Pair<BookingOnDemandTrip?, BelteriaError?> {
        logger.trace("BookingOnDemandTripsManager") { "addBookingOnDemandTrip" }

        val result = HTTP.BookingOnDemand.add(mainRequestParameters, token, bookingOnDemandTrip)
        return Pair(result.getOrNull(), result.errorOrNull())
    }

    suspend fun deleteBookingOnDemandTrip(
        token: String,
        tripId: String,
        mainRequestParameters: MainRequestParameters
    ): Pair<Boolean, BelteriaError?> {
        logger.trace("BookingOnDemandTripsManager") { "deleteBookingOnDemandTrip" }

        val result = HTTP.BookingOnDemand.delete(mainRequestParameters, token, tripId)
        // error() is only reached on failure, since on success exceptionOrNull is null and its
        // cast would fail; the pair is (true, null) or (false, error).
        return Pair(result.isSuccess, if (result.isSuccess) null else result.error())
    }

}
