/*
 * Builds the log line for the original product, followed by two newlines to separate it from later
 * output.
 */
package net.belteria.ticketing

internal class ValidateProductOriginalLog(
    private val originalProduct: Product
) : () -> Any {
    override fun invoke() = "Original product: $originalProduct\n\n"
}
