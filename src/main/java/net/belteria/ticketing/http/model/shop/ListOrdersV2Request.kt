package net.belteria.ticketing.http.model.shop

/**
 * Combines the given [BitmaskValue]s into a single mask by summing their values.
 */
fun bitmaskOf(vararg elements: BitmaskValue): Int = elements.sumOf { it.value }

/**
 * Combines the given [BitmaskValue]s into a single mask by summing their values.
 */
fun bitmaskOf(elements: Iterable<BitmaskValue>): Int = elements.sumOf { it.value }
