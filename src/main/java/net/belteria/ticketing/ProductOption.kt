package net.belteria.ticketing

import kotlinx.serialization.Serializable

/**
 * An option of a product as the app sees it. Sealed, so a product's option lists serialize with
 * each option's class.
 */
@Serializable
sealed interface ProductOption {
    val optionKey: String
    val optionSubType: String
    val isVisible: Boolean
    val isFixed: Boolean
    val isOptional: Boolean
    var isEnabled: Boolean
}

/** The untyped view of an option's value, for code that handles every option alike. */
sealed interface ProductOptionInternal : ProductOption {
    /**
     * Values are untyped, and implementations cast what they are given, so pass the option's own
     * value type.
     */
    fun getActualDataAny(): Any?
    fun setActualDataAny(value: Any?)
    fun getInitialDataAny(): Any?
}
