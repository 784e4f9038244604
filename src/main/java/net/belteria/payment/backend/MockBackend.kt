package net.belteria.payment.backend

import net.belteria.payment.api.API
import net.belteria.payment.api.Backend

/**
 * Backend whose calls all throw NotImplementedError, so any use fails at runtime rather than
 * returning a Result.
 */
class MockBackend : Backend {
    override suspend fun customerPaymentInfo(data: API.CustomerPaymentInfo.Request): Result<API.CustomerPaymentInfo.Response> {
        TODO("Not yet implemented")
    }
    override suspend fun favourPaymentMethod(data: API.FavourPaymentMethod.Request): Result<API.FavourPaymentMethod.Response> {
        TODO("Not yet implemented")
    }
    override suspend fun customerTokenize(data: API.CustomerTokenize.Request): Result<API.CustomerTokenize.Response> {
        TODO("Not yet implemented")
    }

}
