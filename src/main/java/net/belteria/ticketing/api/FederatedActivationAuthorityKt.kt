/*
 * Joins each authority's JSON with commas inside square brackets, so an empty list gives "[]".
 */
package net.belteria.ticketing.api

public fun List<FederatedActivationAuthority>.toJson(): String {
    val result = this.joinToString(
        prefix = "[",
        postfix = "]",
        separator = ","
    ) { it.toJson() }
    return result
}
