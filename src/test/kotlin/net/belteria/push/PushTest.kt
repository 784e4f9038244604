/*
 * Drives the push client against a local service through one session: a profile is registered,
 * replaced and read back under the token registration returns, stops and a service are subscribed,
 * listed and partly unsubscribed, and a client built for another channel is refused that token.
 * Every later call passes the token, so registration must come first.
 */
package net.belteria.push

import io.ktor.client.plugins.ClientRequestException
import io.ktor.http.HttpStatusCode
import kotlinx.coroutines.runBlocking
import net.belteria.push.data.Profile
import net.belteria.push.data.Subscription
import net.belteria.push.http.HTTP
import net.belteria.standin.StandIns
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PushTest {
    @Test
    fun registersSubscribesListsUnsubscribesAndRefusesAnUnknownToken() = runBlocking {
        StandIns.start()
        val push = HTTP("http://127.0.0.1:18090", "test")
        val token = push.registerProfile(Profile("device-2", "de"))
        push.updateProfile(Profile("device-2", "en"), token)
        assertEquals(Profile("device-2", "en"), push.getProfile(token))

        val stops = push.subscribe(Subscription.Type.Stop, listOf(Subscription("de:05913:10"), Subscription("de:05913:91")), token)
        push.subscribe(Subscription.Type.Service, listOf(Subscription("vrr:20301::H")), token)
        // subscribe returns the stops' subscription ids in the order given, and the listing
        // reports them in that same order, so the two can be compared as lists.
        assertEquals(stops, push.subscribedStops(token).map { it.subscriptionId })
        assertEquals(listOf("de:05913:10", "de:05913:91"), push.subscribedStops(token).map { it.id })
        assertEquals(listOf("vrr:20301::H"), push.subscribedLines(token).map { it.id })
        // take(1) unsubscribes only the first stop's id, so only de:05913:91 is left.
        push.unsubscribe(Subscription.Type.Stop, stops.take(1), token)
        assertEquals(listOf("de:05913:91"), push.subscribedStops(token).map { it.id })

        // A token is its channel's: another channel's service does not know it.
        val refused = assertThrows(ClientRequestException::class.java) { runBlocking { HTTP("http://127.0.0.1:18090", "other").subscribedStops(token) } }
        assertEquals(HttpStatusCode.Unauthorized, refused.response.status)
    }
}
