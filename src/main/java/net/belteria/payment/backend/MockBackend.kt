package net.belteria.payment.backend

import net.belteria.payment.api.API
import net.belteria.payment.api.Backend

/**
 * Backend without a server: a customer with no address, no registrations and no agreements, so
 * every provider is unknown and there is no pay method to favour.
 */
class MockBackend : Backend {
    override suspend fun customerPaymentInfo(data: API.CustomerPaymentInfo.Request): Result<API.CustomerPaymentInfo.Response> {
        return Result.success(API.CustomerPaymentInfo.Response(null, emptyList(), null))
    }
    override suspend fun favourPaymentMethod(data: API.FavourPaymentMethod.Request): Result<API.FavourPaymentMethod.Response> {
        return Result.success(API.FavourPaymentMethod.Response(false))
    }
    override suspend fun customerTokenize(data: API.CustomerTokenize.Request): Result<API.CustomerTokenize.Response> {
        return Result.success(API.CustomerTokenize.Response(true, "", false, false))
    }

}
