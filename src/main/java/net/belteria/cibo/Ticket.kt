/*
 * Models a checked-in trip ticket that is built from a check-in response, stored as JSON text and
 * read back later. Dates are kept as ISO 8601 strings, formatted on creation and parsed again when
 * validity is checked against the current time shifted by an optional server offset.
 */
package net.belteria.cibo

import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import net.belteria.cibo.http.models.CheckIn
import net.belteria.common.util.DateTime
import net.belteria.common.util.ISO8601Formatter

@Serializable
public data class Ticket(
    val qrCode: String?,
    val tripId: String,
    val validFrom: String,
    val validTo: String,
    val holder: String?,
    val dob: String?,
    val gender: String?,
    val tariffScopeArea: String,
    val tariffScope: List<String>,
    val pendingCheckOut: PendingCheckOut?
) {
    public fun toJson(): String {
        return json.encodeToString(this)
    }

    // A ticket whose expiry date cannot be parsed counts as valid.
    internal fun isValid(serverTimeOffset: Int? = null): Boolean {
        val validTo = ISO8601Formatter.parse(validTo) ?: return true
        // Expiry must be strictly later, so a ticket expiring exactly at the shifted time is
        // invalid; a null offset compares against the unshifted current time.
        return validTo > DateTime().plus(serverTimeOffset ?: 0)
    }

    public companion object {
        public fun fromJson(str: String): Ticket? {
            return try {
                json.decodeFromString<Ticket>(str)
            } catch (_: Throwable) {
                // Any failure, such as malformed text or a missing non-null field, yields null
                // instead of an exception.
                null
            }
        }

        /**
         * A ticket built here starts with no pending check-out.
         */
        internal fun fromCheckInResponse(response: CheckIn.Response): Ticket {
            return Ticket(
                qrCode = response.qrCode,
                tripId = response.tripId,
                validFrom = ISO8601Formatter.format(response.validFrom),
                validTo = ISO8601Formatter.format(response.validTo),
                holder = response.holder,
                dob = response.dob,
                gender = response.gender,
                tariffScopeArea = response.tariffScopeArea,
                tariffScope = response.tariffScope,
                pendingCheckOut = null
            )
        }
    }
}
