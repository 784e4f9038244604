/*
 * Joins a base URL and an endpoint path into a single string.
 */
package net.belteria.ticketing.http

object UrlHelper {
    fun concat(baseURL: String, endPoint: String): String {
        // Adds "/" only when neither side has one, so "a" + "b" gives "a/b", and "a/" + "/b" gives
        // "a//b".
        return baseURL + (if (baseURL.endsWith("/") || endPoint.startsWith("/")) "" else "/") + endPoint
    }
}
