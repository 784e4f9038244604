/*
 * Wraps another Backend so that customer payment info is served from the shared Cache for one
 * minute per JWT subject. Other calls pass straight through. A successful tokenization clears the
 * cached payment info, so the next lookup reaches the wrapped backend.
 */
package net.belteria.payment.backend

import kotlin.time.DurationUnit
import kotlin.time.toDuration

import net.belteria.common.http.jwt.JWT
import net.belteria.payment.api.API
import net.belteria.payment.api.Backend
import net.belteria.payment.util.Cache

/**
 * Backend middleware.
 * Wraps a Backend and caches some responses.
 */
class CachedBackend(
    private val backend: Backend
): Backend {

    override suspend fun customerPaymentInfo(data: API.CustomerPaymentInfo.Request): Result<API.CustomerPaymentInfo.Response> {
        val key = getKey(data)

        val cacheValue = Cache.get<API.CustomerPaymentInfo.Response>(key)

        // The cache is read even when forceReload is set; the flag only skips the hit, and the
        // fresh result below then overwrites the entry.
        if (cacheValue != null && !data.forceReload) {
            return Result.success(cacheValue)
        }

        val result = backend.customerPaymentInfo(data)
        if (result.isSuccess) {
            // Only successes are stored, for one minute; failures go back to the caller uncached.
            Cache.put(key, result.getOrNull()!!, 1.toDuration(DurationUnit.MINUTES))
        }
        return result
    }


    override suspend fun favourPaymentMethod(data: API.FavourPaymentMethod.Request): Result<API.FavourPaymentMethod.Response> {
       return backend.favourPaymentMethod(data)
    }

    override suspend fun customerTokenize(data: API.CustomerTokenize.Request): Result<API.CustomerTokenize.Response> {
        val result = backend.customerTokenize(data)

        if (result.isSuccess) {
            // Invalidate all cached payment info after a successful tokenization.
            val response = result.getOrNull()!!
            // The argument matches the first element that getKey puts into every key.
            Cache.removeAll("CustomerPaymentInfo;")
        }

        return result
    }

    /**
     * Joining with ";" doubles the separator: a token whose sub is "abc" gives the key
     * "CustomerPaymentInfo;;abc".
     */
    private fun getKey(key: API.CustomerPaymentInfo.Request) = listOf(
        "CustomerPaymentInfo;",
        jwtSub(key.token)
    ).joinToString(";")

    private fun jwtSub(token: String): String {
        // A parse failure or a missing sub yields an empty string, so a key is still formed
        // instead of an exception escaping.
        return runCatching { JWT.parse(token).payload.sub ?: "" }.getOrDefault("")
    }
}
