/*
 * Returns random version-4 UUIDs as strings, via a function or an object.
 */
package net.belteria.common.util

fun uuidGenerateRandom(): String = java.util.UUID.randomUUID().toString()

object UUID {
    fun random(): String = uuidGenerateRandom()
}
