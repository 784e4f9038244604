/*
 * Holds a serializable product option whose value is a nullable string, exposing it to generic
 * ProductOptionInternal callers as Any? alongside a fixed initial value and an optional zone list.
 */
package net.belteria.ticketing

import kotlinx.serialization.Serializable

@Serializable
public data class TargetZoneIdProductOption(
    override val optionKey: String = key,
    override val optionSubType: String = "",
    override val isFixed: Boolean = false,
    override var isVisible: Boolean = true,
    override val isOptional: Boolean = false,
    override var isEnabled: Boolean = true,
    public val initialData: String? = null,
    public var actualData: String? = null,
    public var availableZones: List<String>? = null,
) : ProductOptionInternal {
    override fun getActualDataAny(): Any? = actualData

    override fun setActualDataAny(value: Any?) {
        // The cast accepts null but throws ClassCastException for any non-String value.
        actualData = value as String?
    }

    override fun getInitialDataAny(): Any? = initialData

    public companion object {
        public const val key: String = "TargetZoneId"
    }
}
