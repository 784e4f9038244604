/*
 * Holds a serializable municipality choice for a product option: the list of choices, an optional
 * initial value and the current selection, exposed untyped through the ProductOptionInternal
 * accessors.
 */
package net.belteria.ticketing

import kotlinx.serialization.Serializable

@Serializable
data class MunicipalityProductOption(
    override val optionKey: String = "Municipality",
    override val optionSubType: String = "",
    override val isVisible: Boolean = true,
    override val isFixed: Boolean = false,
    override val isOptional: Boolean = false,
    override var isEnabled: Boolean = true,
    var availableMunicipalities: List<Municipality>,
    val initialData: Municipality? = null,
    var actualData: Municipality? = null,
) : ProductOptionInternal {

    // Untyped access to the selected municipality for generic option handling
    override fun getActualDataAny(): Any? = actualData
    override fun setActualDataAny(value: Any?) {
            // A null value is accepted, but any non-Municipality value throws ClassCastException.
            actualData = value as Municipality?
        }

    override fun getInitialDataAny(): Any? =
        initialData

    companion object {
        /**
         * Makes the key a static field for Java callers; it matches the default optionKey.
         */
        @JvmField
        val key: String = "Municipality"
    }

}
