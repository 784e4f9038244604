/*
 * Holds one passenger-details option for a ticket product: an optional preset passenger, the
 * passenger data currently entered and form constraints, serializable with kotlinx. Generic
 * callers read and write the passenger through the untyped accessors.
 */
package net.belteria.ticketing

import kotlinx.serialization.Serializable
import net.belteria.common.util.DateTime
import net.belteria.common.util.ISO8601DateTimeSerializer

@Serializable
data class PassengerInfoProductOption(
    override val optionKey: String = PassengerInfoProductOption.key,
    override val optionSubType: String = "",
    override val isVisible: Boolean = true,
    override val isFixed: Boolean = false,
    override val isOptional: Boolean = true,
    override var isEnabled: Boolean = true,
    val initialData: Passenger? = null,
    var actualData: Passenger? = null,
    // today's date six years ago
    @Serializable(with = ISO8601DateTimeSerializer::class)
    val latestBirthDate: DateTime? = DateTime(DateTime().year - 6, DateTime().month, DateTime().day),
    val numberOfPassengers: Int = 1,
    val attributes: List<String>? = null
): ProductOptionInternal{
    companion object {
        /**
         * Default for optionKey, so every instance built without arguments carries this key.
         */
        const val key: String = "PassengerInfo"
    }

    override fun getInitialDataAny(): Any? = initialData
    override fun getActualDataAny(): Any? {
        return actualData
    }

    override fun setActualDataAny(value: Any?) {
        // Null clears actualData; a non-null value that is not a Passenger throws
        // ClassCastException.
        actualData = value as Passenger?
    }
}
