/*
 * Carries a "ValidUntil" product option with nullable DateTime initial and actual values,
 * serialized through ISO8601DateTimeSerializer and exposed to ProductOptionInternal callers as
 * untyped values.
 */
package net.belteria.ticketing

import kotlinx.serialization.Serializable
import net.belteria.common.util.DateTime
import net.belteria.common.util.ISO8601DateTimeSerializer

@Serializable
data class ValidUntilProductOption(
    override val optionKey: String = key,
    override val optionSubType: String = "",
    override val isFixed: Boolean = true,
    override val isVisible: Boolean = true,
    override val isOptional: Boolean = false,
    override var isEnabled: Boolean = false,
    @Serializable(with = ISO8601DateTimeSerializer::class) val initialData: DateTime? = null,
    @Serializable(with = ISO8601DateTimeSerializer::class) var actualData: DateTime? = null

) : ProductOptionInternal {
    override fun setActualDataAny(data: Any?) {
        // The cast lets null through, but any other non-DateTime value throws ClassCastException
        // and leaves actualData unchanged.
        this.actualData = data as DateTime?
    }

    override fun getActualDataAny(): Any? {
        return actualData
    }

    override fun getInitialDataAny(): Any? {
        return initialData
    }

    companion object {
        /**
         * Used as the default optionKey when an instance is built without one.
         */
        const val key = "ValidUntil"
    }
}
