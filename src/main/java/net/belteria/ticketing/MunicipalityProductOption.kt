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
    override var actualDataAny: Any?
        get() = actualData
        set(value) {
            // A value that is neither null nor a Municipality throws ClassCastException here, so
            // callers must pass only those two.
            actualData = value as Municipality?
        }

    override val initialDataAny: Any?
        get() = initialData

    companion object {
        /**
         * JvmField exposes the key as a static field for Java callers, and it must match the
         * optionKey default.
         */
        @JvmField
        val key: String = "Municipality"
    }

}
