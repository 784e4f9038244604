/*
 * Builds log text from the product's string form only when invoked.
 */
package net.belteria.ticketing

class ProductAfterValidationLogMessage(private val product : Product) : Function0<String> {
    override fun invoke(): String = "Product After Validation: $product"
}
