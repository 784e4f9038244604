/*
 * Builds the log line for a cart entry whose key matched no product. A null key is printed as
 * "null".
 */
package net.belteria.ticketing

internal class AdjustMultiUnitNoMatchLog(
    private val entry: Map.Entry<String?, Int?>
) : () -> Any {
    override fun invoke() = "adjustMultiUnitShoppingCartItems: No Matching product for ${entry.key}"
}
