package net.belteria.ticketing

import net.belteria.ticketing.data.DefaultProductDataForm
import net.belteria.ticketing.data.shop.ExternalMyTicket
import net.belteria.ticketing.error.TicketingError
import net.belteria.ticketing.error.TicketingErrorCodes
import net.belteria.ticketing.extension.toExternalMyTicket
import net.belteria.ticketing.http.model.PersonalizationBackend
import net.belteria.ticketing.provider.network.DefaultPersonalizationNetworkProvider
import net.belteria.ticketing.util.Cache

/**
 * Every call below needs both stored login parameters and a configured personalization backend,
 * and returns an error result instead of throwing when either is missing.
 */
abstract class TicketManager {

    private var personalizationBackend: PersonalizationBackend? = null

    /**
     * This call returns the external tickets of the user.
     * To, return the external tickets, it is necessary to call the [login] method before.
     *
     * @return List of external tickets
     */
    suspend fun getExternalProducts(): LibResult<List<ExternalMyTicket>> {
        val loginParameters = getLoginParameters()
        // The backend is copied into a local so the null check below smart-casts it and a
        // concurrent change to the property cannot affect this call.
        val personalizationBackend = personalizationBackend

        // Login is checked before the backend, so NotLoggedIn wins when both are missing.
        when {
            loginParameters == null -> {
                return LibResult.error(TicketingError(TicketingErrorCodes.NotLoggedIn.code, ""))
            }

            personalizationBackend == null -> {
                return LibResult.error(TicketingError(TicketingErrorCodes.BackendNotConfigured.code, "PersonalizationBackend not configured"))
            }

            else -> {
                val networkProvider = DefaultPersonalizationNetworkProvider(personalizationBackend)
                val (externalProducts, error) = networkProvider.requestSavedExternalProducts(loginParameters.accessToken)
                return if (error != null) {
                    LibResult.error(error)
                } else {
                    // A null product list without an error is reported as an empty list, not as a
                    // failure.
                    LibResult.success(externalProducts?.map { it.toExternalMyTicket() }?.toList() ?: emptyList())
                }
            }
        }
    }

    /**
     * Deletes an external ticket.
     * To, delete the external ticket, it is necessary to call the [login] method before.
     *
     * @param externalMyTicketId the external ticket in specific.
     *
     * @return the response of the backend
     */
    suspend fun deleteExternalProduct(externalMyTicketId: String): LibResult<String> {
        val loginParameters = getLoginParameters()
        val personalizationBackend = personalizationBackend

        when {
            loginParameters == null -> {
                return LibResult.error(TicketingError(TicketingErrorCodes.NotLoggedIn.code, ""))
            }

            personalizationBackend == null -> {
                return LibResult.error(TicketingError(TicketingErrorCodes.BackendNotConfigured.code, "PersonalizationBackend not configured"))
            }

            else -> {
                val networkProvider = DefaultPersonalizationNetworkProvider(personalizationBackend)
                val (response, error) = networkProvider.deleteExternalProduct(
                    externalMyTicketId,
                    loginParameters.accessToken
                )
                // Invalidate the cached favourite external products
                Cache.remove("Shop/FavouriteExternalProducts")

                // A response that is null without an error is reported as InternalError.
                return when {
                    error != null -> LibResult.error(error)
                    response != null -> LibResult.success(response)
                    else -> LibResult.error(TicketingError(TicketingErrorCodes.InternalError.code, ""))
                }
            }
        }
    }

    /**
     * Adds to favourite the [Product] in specific.
     * To, add to favourite the [Product], it is necessary to call the [login] method before.
     *
     * @param product the [Product] to add to the favourites.
     * @param userId the specific user id.
     *
     * @return the matching [Product] marked as favourite, or an error.
     */
    suspend fun addFavouriteProduct(product: Product, userId: Long): LibResult<Product> {
        val loginParameters = getLoginParameters()
        val personalizationBackend = personalizationBackend

        when {
            loginParameters == null -> {
                return LibResult.error(TicketingError(TicketingErrorCodes.NotLoggedIn.code, ""))
            }

            personalizationBackend == null -> {
                return LibResult.error(TicketingError(TicketingErrorCodes.BackendNotConfigured.code, "PersonalizationBackend not configured"))
            }

            else -> {
                val productDataForm = DefaultProductDataForm(
                    efaId = product.efaId,
                    tariff = product.tariff ?: ""
                )

                // The caller's product is replaced by the matching entry from the full product
                // list; the returned product is that entry with only isFavourite changed, not the
                // passed-in object. A missing tariff is compared as an empty string.
                val originalProduct = getOriginalProduct(
                    productDataForm,
                    internalGetProductList().first ?: emptyList(),
                    true
                ) ?: return LibResult.error(TicketingError(TicketingErrorCodes.NotMatchingProduct.code, ""))

                val networkProvider = DefaultPersonalizationNetworkProvider(personalizationBackend)
                val (myFavouriteTickets, favouriteError) = networkProvider.getFavouriteProducts(loginParameters.accessToken)

                if (favouriteError != null) {
                    return LibResult.error(favouriteError)
                }

                // The product is matched to an existing favourite by comparing the favourite's key
                // with efaId; a match returns success right away, so a product already saved is
                // never added twice.
                myFavouriteTickets?.forEach {
                    if (it.key == product.efaId) {
                        return LibResult.success(originalProduct.copy(isFavourite = true))
                    }
                }

                val (favouriteTicket, error) = networkProvider.addFavouriteProduct(
                    originalProduct,
                    userId,
                    loginParameters.accessToken
                )
                return when {
                    error != null -> LibResult.error(error)
                    // A null ticket without an error is reported as InternalError, even though the
                    // product was found.
                    favouriteTicket != null -> LibResult.success(originalProduct.copy(isFavourite = true))
                    else -> LibResult.error(TicketingError(TicketingErrorCodes.InternalError.code, ""))
                }
            }
        }
    }

    /**
     * Removes from favourite the [Product] in specific.
     * To, remove from favourite the [Product], it is necessary to call the [login] method before.
     *
     * @param product the [Product] to remove from the favourites.
     *
     * @return the matching [Product] marked as not favourite, or an error.
     */
    suspend fun deleteFavouriteProduct(product: Product): LibResult<Product> {
        val loginParameters = getLoginParameters()
        val personalizationBackend = personalizationBackend

        when {
            loginParameters == null -> {
                return LibResult.error(TicketingError(TicketingErrorCodes.NotLoggedIn.code, ""))
            }

            personalizationBackend == null -> {
                return LibResult.error(TicketingError(TicketingErrorCodes.BackendNotConfigured.code, "PersonalizationBackend not configured"))
            }

            else -> {
                val productDataForm = DefaultProductDataForm(
                    efaId = product.efaId,
                    tariff = product.tariff ?: ""
                )

                val originalProduct = getOriginalProduct(
                    productDataForm,
                    internalGetProductList().first ?: emptyList(),
                    true
                ) ?: return LibResult.error(TicketingError(TicketingErrorCodes.NotMatchingProduct.code, ""))

                val networkProvider = DefaultPersonalizationNetworkProvider(personalizationBackend)
                val (myFavouriteTickets, favouriteError) = networkProvider.getFavouriteProducts(loginParameters.accessToken)

                if (favouriteError != null) {
                    return LibResult.error(favouriteError)
                }

                // An empty or non-matching favourites list returns early with isFavourite = false
                // and sends no remove request, so deleting a product that is not a favourite
                // succeeds without a network call.
                val favouriteTicket = myFavouriteTickets?.let { tickets ->
                    tickets.firstOrNull {
                        it.key == product.efaId
                    } ?: return LibResult.success(originalProduct.copy(isFavourite = false))
                }

                // The force unwrap relies on the null-list case: when myFavouriteTickets is null
                // the let block is skipped and favouriteTicket is null here, so a successful
                // favourites call with no list throws instead of returning an error.
                val (response, error) = networkProvider.removeFavouriteProduct(favouriteTicket!!.id.toString(), loginParameters.accessToken)
                return when {
                    error != null -> LibResult.error(error)
                    response != null -> LibResult.success(originalProduct.copy(isFavourite = false))
                    else -> LibResult.error(TicketingError(TicketingErrorCodes.InternalError.code, ""))
                }
            }
        }
    }

}
