/*
 * Sends the personalization calls through HTTP.PersonalizationModule and turns each Result into a
 * (value, error) pair: the error on failure, otherwise the mapped value. Favourite and entitlement
 * lists are cached in Cache. The writes that change these lists drop the cached entries first, so
 * the next read goes to the server. Saving an external product is a chain: the ticket is saved
 * first, then one property per zone that has an id, and each property needs the saved ticket's id.
 */
package net.belteria.ticketing.provider.network

import net.belteria.ticketing.DateTimeProductOption
import net.belteria.ticketing.OriginZoneIdProductOption
import net.belteria.ticketing.OriginZoneNameProductOption
import net.belteria.ticketing.PriceLevelProductionOption
import net.belteria.ticketing.Product
import net.belteria.ticketing.TargetZoneIdProductOption
import net.belteria.ticketing.TargetZoneNameProductOption
import net.belteria.ticketing.ValidUntilProductOption
import net.belteria.ticketing.api.EntitlementUploadData
import net.belteria.ticketing.data.personalization.PersonalizationTicket
import net.belteria.ticketing.data.personalization.TicketEntitlement
import net.belteria.ticketing.data.personalization.TicketProperty
import net.belteria.ticketing.error.TicketingError
import net.belteria.ticketing.extension.getProductOption
import net.belteria.ticketing.http.HTTP
import net.belteria.ticketing.http.UrlHelper
import net.belteria.ticketing.http.errorOrNull
import net.belteria.ticketing.http.model.PersonalizationBackend
import net.belteria.ticketing.util.Cache

/**
 * The personalization calls of the ticket manager: favourites (tickets of usage 0), saved external
 * products (usage 2) and entitlements, at [backend].
 */
class DefaultPersonalizationNetworkProvider(private val backend: PersonalizationBackend) {

    /**
     * When errorOrNull gives an error, the result is (null, error). Otherwise [value] maps the
     * response and may itself return null, which gives (null, null).
     */
    private fun <T, R> Result<T>.toPair(value: (T) -> R?): Pair<R?, TicketingError?> =
        errorOrNull()?.let { null to it } ?: (value(getOrThrow()) to null)

    /**
     * Addresses one ticket by its OData key; id "17" gives OData/Ticket(17) under the base URL,
     * with the id inserted unquoted.
     */
    private fun ticketUrl(id: String) = UrlHelper.concat(backend.baseUrl, "OData/Ticket($id)")

    suspend fun getFavouriteProducts(accessToken: String): Pair<List<PersonalizationTicket>?, TicketingError?> {
        // A cached list answers at once, with no error and no network call.
        Cache.get<List<PersonalizationTicket>>(Cache.Keys.favouriteProducts)?.let { return it to null }
        return HTTP.PersonalizationModule.requestFavouriteProducts(backend.baseUrl, accessToken).toPair {
            // Only a successful answer is cached, an empty list included; errors are never cached.
            it.tickets.also { tickets -> Cache.put(Cache.Keys.favouriteProducts, tickets, Cache.TTL.fiveMinutes) }
        }
    }

    /**
     * Saves the product as a ticket of usage 0, keyed by its efaId and carrying its name and
     * tariff. The server's saved ticket is returned as is.
     */
    suspend fun addFavouriteProduct(product: Product, userId: Long, accessToken: String): Pair<PersonalizationTicket?, TicketingError?> {
        // Dropped before the call, whether or not the call succeeds, so the next
        // getFavouriteProducts reloads.
        Cache.remove(Cache.Keys.favouriteProducts)
        return HTTP.PersonalizationModule.saveFavouriteProduct(
            PersonalizationTicket(userId = userId, usage = 0, key = product.efaId, name = product.name, tariff = product.tariff),
            backend.baseUrl,
            accessToken
        ).toPair { it }
    }

    /**
     * Deletes the ticket at ticketUrl(id) and passes on the answer string unchanged.
     */
    suspend fun removeFavouriteProduct(id: String, accessToken: String): Pair<String?, TicketingError?> {
        // Cleared for the same reason as in addFavouriteProduct.
        Cache.remove(Cache.Keys.favouriteProducts)
        return HTTP.PersonalizationModule.deleteFavouriteProduct(ticketUrl(id), accessToken).toPair { it }
    }

    /**
     * Not cached, unlike the favourites, so every call reaches the server.
     */
    suspend fun requestSavedExternalProducts(accessToken: String): Pair<List<PersonalizationTicket>?, TicketingError?> =
        HTTP.PersonalizationModule.requestSavedExternalProducts(backend.baseUrl, accessToken).toPair { it.tickets }

    /**
     * Saves the product as an external ticket of the user, with its zones as properties
     * ("originZone", "targetZone": "id;name").
     */
    suspend fun saveExternalProduct(product: Product, userId: Long, accessToken: String): Pair<PersonalizationTicket?, TicketingError?> {
        // Options the product lacks stay null in the ticket. Price level and validity come from
        // product options; the area number comes from the active child product.
        val ticket = PersonalizationTicket(
            userId = userId,
            usage = 2,
            key = product.efaId,
            name = product.name,
            tariff = product.tariff,
            priceLevel = product.getProductOption<PriceLevelProductionOption>()?.actualData?.value,
            areaNumber = product.activeChildProduct?.areaNumber,
            validFrom = product.getProductOption<DateTimeProductOption>()?.actualData,
            validUntil = product.getProductOption<ValidUntilProductOption>()?.actualData,
        )
        val (saved, error) = HTTP.PersonalizationModule.saveExternalProduct(ticket, backend.baseUrl, accessToken).toPair { it }
        // If the ticket save fails or returns no ticket, no properties are written, because each
        // property needs the saved ticket's id.
        if (error != null || saved == null) return saved to error

        // Pairs each property key with the (id, name) of its zone options.
        val zones = listOf(
            "originZone" to (product.getProductOption<OriginZoneIdProductOption>()?.actualData to product.getProductOption<OriginZoneNameProductOption>()?.actualData),
            "targetZone" to (product.getProductOption<TargetZoneIdProductOption>()?.actualData to product.getProductOption<TargetZoneNameProductOption>()?.actualData),
        )
        val properties = zones.mapNotNull { (key, zone) ->
            val (id, name) = zone
            // A zone without an id is skipped, so a product with neither zone saves no properties.
            if (id.isNullOrEmpty()) return@mapNotNull null
            // The value is "id;name", or only the id when the name is empty. For example, id 1000
            // with name Centre gives "1000;Centre".
            val property = TicketProperty(ticketId = saved.id, key = key, value = if (name.isNullOrEmpty()) id else "$id;$name")
            val (savedProperty, propertyError) = HTTP.PersonalizationModule.saveTicketProperty(property, backend.baseUrl, accessToken).toPair { it }
            // mapNotNull is inline, so this return leaves saveExternalProduct itself with (null,
            // error) and skips any later zone.
            if (propertyError != null) return null to propertyError
            // A saved property that comes back null without an error is dropped from the list.
            savedProperty
        }
        // Returns a copy of the saved ticket that carries the properties the server stored.
        return saved.copy(ticketProperties = properties) to null
    }

    /**
     * Uses the same URL form as removeFavouriteProduct but leaves the favourites cache alone.
     */
    suspend fun deleteExternalProduct(id: String, accessToken: String): Pair<String?, TicketingError?> =
        HTTP.PersonalizationModule.deleteSavedExternalProduct(ticketUrl(id), accessToken).toPair { it }

    /**
     * The user's entitlements; with [enableDocument] with their documents, filtered by usage
     * ([documentCount]) and proof id where given.
     */
    suspend fun requestTicketEntitlements(
        accessToken: String,
        enableDocument: Boolean,
        documentCount: Int? = null,
        proofId: String? = null,
        forceReload: Boolean = false
    ): Pair<List<TicketEntitlement>?, TicketingError?> {
        // Each combination of arguments gets its own entry: enableDocument true, documentCount 1
        // and proofId null give the suffix ";true;1;null". An empty proofId ends the key with ";",
        // a separate entry from null even though the request is the same.
        val cacheKey = "${Cache.Keys.ticketEntitlements};$enableDocument;$documentCount;$proofId"
        // forceReload only skips the read; the fresh result is still cached below.
        if (!forceReload) Cache.get<List<TicketEntitlement>>(cacheKey)?.let { return it to null }
        val result = if (enableDocument) {
            // Joins the given parts into an OData filter. documentCount 1 and proofId "42" give
            // "Usage eq 1 and ID eq 42"; an empty proofId is left out.
            val filter = listOfNotNull(
                documentCount?.let { "Usage eq $it" },
                proofId?.takeIf { it.isNotEmpty() }?.let { "ID eq $it" },
            ).joinToString(" and ")
            // The $ is escaped so that Kotlin keeps it literal. The filter is appended only when
            // non-empty, giving for example &$filter=(Usage eq 1 and ID eq 42).
            val path = "OData/TicketEntitlement/?\$expand=Ticket,EntitlementDocument" +
                (if (filter.isEmpty()) "" else "&\$filter=($filter)")
            HTTP.PersonalizationModule.requestTicketEntitlements(UrlHelper.concat(backend.baseUrl, path), accessToken)
        } else {
            // Without documents, documentCount and proofId are not sent, though they still shape
            // the cache key.
            HTTP.PersonalizationModule.requestTicketPermissions(backend.baseUrl, accessToken)
        }
        return result.toPair {
            // Only a successful answer is cached, under the key that all the arguments built.
            it.entitlements.also { entitlements -> Cache.put(cacheKey, entitlements, Cache.TTL.fiveMinutes) }
        }
    }

    /** Uploads the images of an entitlement proof; answers the ids of the proofs stored. */
    suspend fun uploadPermitImage(uploadData: EntitlementUploadData, accessToken: String): Pair<List<Long>?, TicketingError?> {
        // Drops the cached entries under this prefix before the upload, whatever its outcome.
        Cache.removeAll(Cache.Prefixes.ticketEntitlements)
        // The answer is reduced to the stored proof ids, which are empty when the answer has none.
        return HTTP.PersonalizationModule.uploadTicketEntitlement(uploadData, backend.baseUrl, accessToken).toPair { it.proofIds }
    }
}
