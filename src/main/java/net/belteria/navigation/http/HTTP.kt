/*
 * Builds an EFA trip query, sends it as a GET request and decodes the reply into journeys, which
 * it returns wrapped in a Result. Request parameters are set in a fixed order: hard-coded
 * defaults, then the optional settings, then the caller's block, so each later step can overwrite
 * the one before. Every failure except coroutine cancellation becomes a Result failure carrying an
 * Error value rather than being thrown.
 */
package net.belteria.navigation.http

import io.ktor.client.call.body
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.request.prepareGet
import io.ktor.http.HttpStatusCode
import java.io.IOException
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.serialization.SerializationException
import kotlin.Result
import net.belteria.efa.http.generator.TripRequestGenerator
import net.belteria.efa.http.response.TripRequestResponse
import net.belteria.efa.model.EFA
import net.belteria.efa.model.Journey
import net.belteria.navigation.NavigationManager
import net.belteria.navigation.util.Error
import net.belteria.navigation.util.error

class HTTP(private val efa: EFA, private val efaSettings: NavigationManager.EFASettings?) {

    suspend fun tripRequest(init: TripRequestGenerator.() -> Unit): Result<List<Journey>> {
        // For example, a caller block that sets noAlt = false wins over the default of true,
        // because init runs last.
        val requestParams = TripRequestGenerator().apply {
            noAlt = true
            calcOneDirection = true
            coordOutputZ = true
            coordOutputNiveau = true
            useElevationData = true
            bikeTakeAlong = false
            allInterchangesAsLegs = true

            efaSettings?.let { applyEfaSettings(it) }
            init()
        }
        val requestUrl = requestParams.request(efa)

        // Catch order matters: Ktor's HttpRequestTimeoutException is an IOException, so its clause
        // must stay above the IOException one for timeouts to be reported as timeouts.
        return try {
            val response =
                httpClient.prepareGet(requestUrl).execute().body<TripRequestResponse>()

            Result.success(response.journeys)
        } catch (error: HttpRequestTimeoutException) {
            Result.error(Error.timeout.withMessage(error.message))
        } catch (error: IOException) {
            Result.error(Error.io.withMessage(error.message))
        } catch (error: SerializationException) {
            Result.error(Error.serialization.withMessage(error.message))
        } catch (error: ClientRequestException) {
            // A 401 response maps to the unauthorized error with no message; any other client
            // error status is reported as internal with the exception's message.
            if (error.response.status == HttpStatusCode.Unauthorized) {
                Result.error(Error.unauthorized)
            } else {
                Result.error(Error.internal.withMessage(error.message))
            }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Throwable) {
            Result.error(Error.internal.withMessage(error.message))
        }
    }
}
