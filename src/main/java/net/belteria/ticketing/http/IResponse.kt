/*
 * Declares a contract for responses that may carry an error, which is null when absent.
 */
package net.belteria.ticketing.http

import net.belteria.ticketing.http.model.ResponseError

interface IResponse {
    val error: ResponseError?
}
