package net.belteria.ticketing

import net.belteria.ticketing.data.ProductDataForm
import net.belteria.ticketing.data.shop.CreateOrderResultPayload
import net.belteria.ticketing.data.shop.MyTicket
import net.belteria.ticketing.data.shop.ShoppingCart
import net.belteria.ticketing.error.ProductDataFormErrorCodes
import net.belteria.ticketing.error.TicketingError
import net.belteria.ticketing.error.TicketingErrorCodes
import net.belteria.ticketing.error.productDataFormError
import net.belteria.ticketing.extension.toMyTickets
import net.belteria.ticketing.http.model.ShopBackend
import net.belteria.ticketing.provider.network.DefaultShopNetworkProvider
import net.belteria.ticketing.provider.offline.BarcodeOfflineProvider
import net.belteria.ticketing.validator.TariffValidator

// This file shows part of the TicketManager class. This part covers checking whether a product
// can be bought, validating product data forms, building product descriptions and creating orders.
// Used here, declared in other parts:
//   protected val loginParameters: LoginParameters?
//   val efa: EFA
//   suspend fun internalGetProductList(z: Boolean = false): Pair<List<Product>?, Any?>
//   suspend fun internalGetTripResultsProductList(z: Boolean = false): Pair<List<Product>?, Any?>
//   protected fun getOriginalProduct(productDataForm: ProductDataForm, productList: List<Product>, isDirectPurchase: Boolean): Product?
//   private suspend fun setUpAdditionalProductInfo(myTicket: MyTicket)
abstract class TicketManager {

    companion object {
        /**
         * Held in the companion object, so every TicketManager instance shares this one cart.
         */
        private val currentShoppingCart = ShoppingCart()
    }

    private var shopBackend: ShopBackend? = null
    private val tariffValidators: List<TariffValidator>
    private val barcodeOfflineProvider: BarcodeOfflineProvider

    suspend fun isFromTripResultPurchasable(productDataForm: ProductDataForm): Boolean {
        val list = internalGetTripResultsProductList().first ?: emptyList<Product>()
        val originalProduct = getOriginalProduct(productDataForm, list, false) ?: return false

        // A product without areaRestriction accepts any form; otherwise the form's restriction
        // must match ignoring case, and a null form restriction fails.
        if (originalProduct.areaRestriction != null &&
            !originalProduct.areaRestriction.equals(productDataForm.areaRestriction, ignoreCase = true)) {
            return false
        }

        return true
    }

    /**
     * Checks whether a product can be directly purchased by the user
     */
    suspend fun isDirectlyPurchasable(productDataForm: ProductDataForm): Boolean =
        getOriginalProduct(productDataForm, internalGetProductList().first ?: emptyList<Product>(), true) != null


    /**
     * Validates a [ProductDataForm] with the tariff validator matching its tariff.
     * @param productDataForm the form to validate
     * @return on success the validated Product, on failure an [TicketingError].
     */
    suspend fun validateProductDataForm(productDataForm: ProductDataForm): LibResult<Product> {
        // A missing trip result list is an error here, while isFromTripResultPurchasable treats it
        // as an empty list.
        val productFilter = internalGetTripResultsProductList().first ?: return LibResult.error(
            TicketingError(code = TicketingErrorCodes.TicketDetailsNotAvailable.code, message = "Missing na.json")
        )

        // findLast picks the last validator whose tariffKey matches ignoring case, so when several
        // share a key the later entry in tariffValidators wins. No match yields NotValidTariff.
        val validator: TariffValidator = tariffValidators.findLast {
            it.tariffKey.equals(productDataForm.tariff, ignoreCase = true)
        } ?: return LibResult.error(TicketingError.productDataFormError(
            ProductDataFormErrorCodes.NotValidTariff.code,
            "Tariff is not valid or available",
        ))

        val (updatedProduct, error) = validator
            .validateProductDataForm(
                productDataForm,
                productFilter,
                getProductDescriptionsFromDirectProductList(),
                efa)

        // An error takes precedence even when a product is also returned; a result with neither an
        // error nor a product is reported as InternalError with an empty message.
        return when {
            error != null -> LibResult.error(error)
            updatedProduct != null -> LibResult.success(updatedProduct)
            else -> LibResult.error(TicketingError(
                code = TicketingErrorCodes.InternalError.code,
                message = ""))
        }
    }

    /**
     * Maps child product efaId to its descriptions across all products of the direct list. A
     * duplicate efaId keeps the last child seen; a missing list gives an empty map.
     */
    private suspend fun getProductDescriptionsFromDirectProductList(): Map<String, ProductDescription> {
        val productFilter = internalGetProductList().first ?: emptyList<Product>()
        val outputMap = mutableMapOf<String, ProductDescription>()
        productFilter.forEach { product ->
            product.childProducts.forEach { childProduct ->
                outputMap[childProduct.efaId] = ProductDescription(
                    description = childProduct.description,
                    shortDescription = childProduct.shortDescription,
                    rawDescriptionMap = childProduct.rawDescriptionMap,
                    rawShortDescriptionMap = childProduct.rawShortDescriptionMap,
                )
            }
        }
        return outputMap
    }

    suspend fun sendCreateOrderResultPayload(payload: CreateOrderResultPayload): LibResult<List<MyTicket>> {
        // Copied into locals so the null checks smart-cast and later reads see the same values.
        val loginParameters = loginParameters
        val shopBackend = shopBackend
        if (loginParameters == null) {
            return LibResult.error(TicketingError(code = TicketingErrorCodes.NotLoggedIn.code, message = ""))
        }
        if (shopBackend == null) {
            return LibResult.error(TicketingError(code = TicketingErrorCodes.BackendNotConfigured.code, message = "ShopBackend not configured"))
        }

        // A new provider is built per call around the configured backend; the request uses the
        // access token from the current login.
        val shopProvider = DefaultShopNetworkProvider(backend = shopBackend)
        val (orderResultList, error) = shopProvider.requestCreateOrderResult(payload, loginParameters.accessToken)
        return if (error == null) {
            LibResult.success(
                when {
                    orderResultList == null -> emptyList()
                    orderResultList.isNotEmpty() -> {
                        // The cart is cleared only when the backend returned at least one order
                        // result; an error, a null list or an empty list leaves it unchanged.
                        currentShoppingCart.clearShoppingCart()

                        // Barcodes are stored before the tickets are converted, keyed by the
                        // detail id as a string. Details with a null or empty qrCode are skipped,
                        // so those tickets have no offline barcode.
                        orderResultList.forEach { orderResult ->
                            orderResult.tickets.forEach { orderResultTicket ->
                                // put the ticket barcodes into the offline provider
                                orderResultTicket.details?.forEach { ticketDetail ->
                                    if (!ticketDetail.qrCode.isNullOrEmpty()) {
                                        barcodeOfflineProvider.putBarcode(
                                            ticketId = ticketDetail.id.toString(),
                                            barcode = ticketDetail.qrCode!!
                                        )
                                    }
                                }
                            }
                        }

                        // Each ticket gets its additional product info set up in turn before the
                        // list is returned.
                        orderResultList.toMyTickets().also { myTickets ->
                            myTickets.forEach { myTicket ->
                                setUpAdditionalProductInfo(myTicket)
                            }
                        }
                    }
                    else -> {
                        // Returns directly from the function; the result is the same success with
                        // an empty list as the null case above.
                        return LibResult.success(emptyList())
                    }
                }
            )
        } else {
            LibResult.error(errorResult = error)
        }
    }

}
