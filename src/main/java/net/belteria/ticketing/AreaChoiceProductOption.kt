/*
 * A serializable product option holding a string choice, exposing its initial and actual values
 * through untyped accessors required by the shared option interface.
 */
package net.belteria.ticketing

import kotlinx.serialization.Serializable

@Serializable
data class AreaChoiceProductOption(
    override val optionKey: String = key,
    override val optionSubType: String = "",
    override val isFixed: Boolean = false,
    override val isVisible: Boolean = true,
    override val isOptional: Boolean = false,
    override var isEnabled: Boolean = true,
    val initialData: String? = null,
    var actualData: String? = null,
): ProductOptionInternal {

    override fun getActualDataAny(): Any? = actualData

    override fun setActualDataAny(value: Any?) {
            // Null is accepted, but any non-String value throws ClassCastException here.
            actualData = value as String?
        }

    override fun getInitialDataAny(): Any? =
        initialData

    companion object {
        /**
         * Serves as the default optionKey for instances built without an explicit key.
         */
        internal const val key = "AreaChoice"
    }
}
