/*
 * Defers turning a validation result into log text until the function is invoked.
 */
package net.belteria.ticketing

class ProductPurchasableLogMessage(private val isProductPurchasable : ProductOptionValidationResult) : Function0<String> {
    override fun invoke(): String = "Product During Validation isPurchasable: $isProductPurchasable"
}
