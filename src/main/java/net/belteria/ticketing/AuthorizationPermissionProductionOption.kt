package net.belteria.ticketing

import kotlinx.serialization.Serializable
import net.belteria.ticketing.blueprint.DocumentType
import net.belteria.ticketing.data.personalization.TicketEntitlement

/**
 * Product option for the authorization permission of an ordered product.
 *
 * Its initial and actual data are [TicketEntitlement]s; [documentTypes] lists the
 * document types offered for it.
 */
@Serializable
data class AuthorizationPermissionProductionOption(
    override val optionKey: String = key,
    override val optionSubType: String = "",
    override val isFixed: Boolean = false,
    override val isVisible: Boolean = true,
    override val isOptional: Boolean = false,
    override var isEnabled: Boolean = true,
    val initialData: TicketEntitlement? = null,
    var actualData: TicketEntitlement? = null,
    val documentTypes: List<DocumentType>? = null,
) : ProductOptionInternal {

    override fun getActualDataAny(): Any? = actualData
    override fun setActualDataAny(value: Any?) {
        // The cast accepts null or a TicketEntitlement; any other type throws ClassCastException
        // instead of being ignored, so callers must pass only values of this option's data type.
        actualData = value as TicketEntitlement?
    }

    /**
     * Returns initialData, which has no setter here and stays as constructed.
     */
    override fun getInitialDataAny(): Any? = initialData

    companion object {
        /**
         * Serves as the default optionKey, so instances built without an explicit key share this
         * value.
         */
        const val key = "AuthorizationPermission"
    }
}
