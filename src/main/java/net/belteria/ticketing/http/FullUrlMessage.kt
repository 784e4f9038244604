/*
 * Wraps a fixed URL as a no-argument function that returns it unchanged on every call.
 */
package net.belteria.ticketing.http

internal class FullUrlMessage(private val fullUrl: String): () -> String {
    override fun invoke(): String {
        return fullUrl
    }
}
