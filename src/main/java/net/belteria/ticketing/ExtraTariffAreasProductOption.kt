package net.belteria.ticketing

import kotlinx.serialization.Serializable

@Serializable
data class ExtraTariffAreasProductOption(
    override val optionKey: String = "ExtraTariffAreas",
    override val optionSubType: String = "",
    override val isFixed: Boolean = false,
    override val isVisible: Boolean = true,
    override val isOptional: Boolean = false,
    override var isEnabled: Boolean = true,
    val initialData: List<String>? = null,
    var actualData: List<String>? = null
) : ProductOptionInternal {
    override var actualDataAny: Any?
        set(value) {
            // The cast is unchecked for the element type, so any List is accepted; a non-list
            // value throws ClassCastException.
            actualData = value as List<String>?
        }
        get() {
            return actualData
        }

    override val initialDataAny: Any?
        get() {
            return initialData
        }

    companion object {
        /**
         * Matches the default of optionKey, so lookups by this key find default-built options.
         */
        const val key = "ExtraTariffAreas"
    }
}
