package net.belteria.host

import io.ktor.client.plugins.ClientRequestException
import kotlinx.coroutines.runBlocking
import net.belteria.common.util.Context
import net.belteria.push.data.Profile
import net.belteria.push.data.Subscription
import net.belteria.push.http.HTTP
import net.belteria.push.util.checkPermission

/**
 * The push library as the app uses it, against the stand-in push service (`PushServer`, 18090):
 * the notification permission, the registration and its profile, subscriptions to two stops and a
 * line, and a call with a token the service does not know. Prints each answer.
 */
object PushExample {
    /**
     * Blocks the calling thread, so the main looper does not run until the example ends.
     */
    fun run(context: Context, out: (String) -> Unit) = runBlocking<Unit> {
        checkPermission(context)
        out("< checkPermission returned")
        val push = HTTP("http://127.0.0.1:18090", "belteria")
        // The returned token identifies the registration in every later call.
        val token = push.registerProfile(Profile(deviceToken = "device-1", language = "de"))
        out("< registerProfile $token")
        out("< getProfile ${push.getProfile(token)}")
        push.updateProfile(Profile(deviceToken = "device-1", language = "en"), token)
        out("< updateProfile, then getProfile ${push.getProfile(token)}")
        val stops = push.subscribe(Subscription.Type.Stop, listOf(Subscription("de:05913:10"), Subscription("de:05913:91")), token)
        out("< subscribe Stop $stops")
        out("< subscribe Service ${push.subscribe(Subscription.Type.Service, listOf(Subscription("vrr:20301::H")), token)}")
        out("< subscribedStops ${push.subscribedStops(token)}")
        out("< subscribedLines ${push.subscribedLines(token)}")
        out("< subscribedTrips ${push.subscribedTrips(token)}")
        // Only the first of the two stops is unsubscribed; the next line shows what remains.
        push.unsubscribe(Subscription.Type.Stop, stops.take(1), token)
        out("< unsubscribe Stop ${stops.first()}, then subscribedStops ${push.subscribedStops(token)}")
        // A 4xx answer arrives as ClientRequestException and its status is printed; any other
        // failure ends the run.
        try {
            push.subscribedStops("unknown-token")
        } catch (e: ClientRequestException) {
            out("< subscribedStops with an unknown token: ${e.response.status}")
        }
    }
}
