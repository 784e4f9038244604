/*
 * Turns a fixed token into a Ktor request-configuration function.
 */
package net.belteria.personalization.http

import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.bearerAuth

internal class CreateUserProfileBearer (private val token :String):(HttpRequestBuilder) -> Unit{


   override fun invoke(submitForm: HttpRequestBuilder){
      // Adds an Authorization header of the form "Bearer <token>" to the request being built.
      submitForm.bearerAuth(token)
   }
}
