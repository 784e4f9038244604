/*
 * Wraps the push service's REST endpoints in suspend calls over httpClient, building every URL
 * from baseUrl, a Registration or Subscription segment, and channel. registerProfile sends no
 * token and returns the response body as a String. Every other call takes a token and sends it as
 * a bearer header. Subscription calls append type.name to the path, so the type chooses which
 * collection is read or changed.
 */
package net.belteria.push.http

import io.ktor.client.call.body
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.patch
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType

import net.belteria.push.data.NotificationConnectionOrTrip
import net.belteria.push.data.NotificationLine
import net.belteria.push.data.NotificationStop
import net.belteria.push.data.Profile
import net.belteria.push.data.Subscription

/**
 * Allows interaction with the push notification service.
 *
 * @property baseUrl the push notification service base URL
 * @property channel the notification channel
 */
class HTTP(private val baseUrl: String, private val channel: String) {

    suspend fun registerProfile(profile: Profile): String {
        // The request carries no bearerAuth, and body() reads the response as a String.
        return httpClient.post("$baseUrl/Registration/$channel/Profile") {
            contentType(ContentType.Application.Json)
            setBody(profile)
        }.body()
    }

    /**
     * Uses the same path as registerProfile but with PATCH and a token. Returning Unit means any
     * response body is ignored.
     */
    suspend fun updateProfile(profile: Profile, token: String) {
        httpClient.patch("$baseUrl/Registration/$channel/Profile") {
            contentType(ContentType.Application.Json)
            setBody(profile)
            bearerAuth(token)
        }
    }

    suspend fun getProfile(token: String): Profile {
        return httpClient.get("$baseUrl/Registration/$channel/Profile") {
            bearerAuth(token)
        }.body()
    }

    /**
     * Posts the whole list in one request and decodes the reply as a List of Long values.
     */
    suspend fun subscribe(type: Subscription.Type, subscriptions: List<Subscription>, token: String): List<Long> {
        return httpClient.post("$baseUrl/Subscription/$channel/${type.name}") {
            contentType(ContentType.Application.Json)
            bearerAuth(token)
            setBody(subscriptions)
        }.body()
    }

    /**
     * Sends the Long values as a JSON body on a DELETE to the same per-type path that subscribe
     * posts to.
     */
    suspend fun unsubscribe(type: Subscription.Type, subscriptions: List<Long>, token: String) {
        httpClient.delete("$baseUrl/Subscription/$channel/${type.name}") {
            contentType(ContentType.Application.Json)
            bearerAuth(token)
            setBody(subscriptions)
        }
    }

    /**
     * Inline with reified T, so body() decodes into the caller's element type, such as
     * NotificationStop for subscribedStops.
     */
    private suspend inline fun <reified T> subscribed(
        type: Subscription.Type,
        token: String,
    ): List<T> {
        val url = "$baseUrl/Subscription/$channel/${type.name}"
        return httpClient.get(url) {
            contentType(ContentType.Application.Json)
            bearerAuth(token)
        }.body()
    }

    /**
     * Lines are read from the Service type's path.
     */
    suspend fun subscribedLines(token: String): List<NotificationLine> {
        return subscribed(Subscription.Type.Service, token)
    }

    suspend fun subscribedStops(token: String): List<NotificationStop> {
        return subscribed(Subscription.Type.Stop, token)
    }

    suspend fun subscribedTrips(token: String): List<NotificationConnectionOrTrip> {
        return subscribed(Subscription.Type.Trip, token)
    }
}
