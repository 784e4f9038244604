/*
 * Holds a serializable product option carrying a string value, and exposes its initial and current
 * data through the untyped accessors of ProductOptionInternal, so generic callers can read and
 * replace it.
 */
package net.belteria.ticketing

import kotlinx.serialization.Serializable

@Serializable
data class RequiredTicketNumberProductOption(
    override val optionKey: String = key,
    override val optionSubType: String = "",
    override val isVisible: Boolean = true,
    override val isFixed: Boolean = false,
    override val isOptional: Boolean = false,
    override var isEnabled: Boolean = true,
    val initialData: String? = null,
    var actualData: String? = null
) : ProductOptionInternal {
    companion object {
        /**
         * Serves as the default optionKey, so instances built without arguments share this key.
         */
        const val key = "RequiredTicketNumber"
    }

    override fun getActualDataAny(): Any? = actualData

    override fun setActualDataAny(value: Any?) {
            // Null is stored as is; any non-String value makes the cast throw ClassCastException,
            // leaving actualData unchanged.
            actualData = value as String?
        }

    override fun getInitialDataAny(): Any? =
        initialData
}
