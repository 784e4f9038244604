/*
 * Applies BritishRail tariff rules on top of TariffValidator. It builds the configuration options
 * for a product and matches a submitted form back to its listed product by efaId prefix. It
 * replaces the validated product's main ticket detail with the form's values. It rejects direct
 * purchase and otherwise delegates permission checks. setUpActiveChildProduct copies price and
 * ticket detail from product.mainTicketDetail, which validateProductDataForm fills from the form
 * here, so the active child matches the form when the form was validated first.
 */
package net.belteria.ticketing.validator

import kotlinx.serialization.json.JsonObject
import net.belteria.efa.model.EFA
import net.belteria.ticketing.Product
import net.belteria.ticketing.ProductDescription
import net.belteria.ticketing.ProductOption
import net.belteria.ticketing.blueprint.ParentProductBlueprint
import net.belteria.ticketing.data.LoginParameters
import net.belteria.ticketing.data.ProductDataForm
import net.belteria.ticketing.data.TicketDetail.Properties
import net.belteria.ticketing.data.TicketDetail
import net.belteria.ticketing.data.shop.MyTicket
import net.belteria.ticketing.data.shop.ShoppingCart
import net.belteria.ticketing.error.TicketingError
import net.belteria.ticketing.error.TicketingErrorCodes
import net.belteria.ticketing.extension.getPrice
import net.belteria.ticketing.generators.productoptions.ProductOptionGenerator
import net.belteria.ticketing.http.model.PersonalizationBackend
import net.belteria.ticketing.http.model.ShopBackend

class BritishRailTariffValidator: TariffValidator() {

    override val tariffKey = "BritishRail"

    /**
     * Picks the generator by the blueprint's tariff and adds price level (preselected), then
     * passenger type. A generator call returning null leaves that option out, so the list can be
     * empty.
     */
    override fun generateConfigurableAndCustomProductOptions(
        blueprintObject: ParentProductBlueprint,
        blueprintListObject: JsonObject,
        isExternal: Boolean
    ): MutableList<ProductOption> {
        val results = mutableListOf<ProductOption>()

        val generator = ProductOptionGenerator.getGenerator(blueprintObject.tariff)
        generator.generatePriceLevelOption(blueprintListObject, blueprintObject.childProducts, preSelect = true)?.let { results.add(it) }
        generator.generatePassengerTypeOption(blueprintListObject, blueprintObject.childProducts, true)?.let { results.add(it) }

        return results
    }

    /**
     * Adds origin stop, date/time and ticket holder in that order, skipping any null result. A
     * null parentBlueprint passes a null tariff to getGenerator, and isExternal reaches only the
     * date/time option.
     */
    override fun generateCustomProductOptions(
        parentBlueprint: ParentProductBlueprint?,
        blueprintListObject: JsonObject,
        isExternal: Boolean
    ): MutableList<ProductOption> {
        val results = mutableListOf<ProductOption>()
        val generator = ProductOptionGenerator.getGenerator(parentBlueprint?.tariff)


        generator.generateOriginStopOption(blueprintListObject)?.let { results.add(it) }
        generator.generateDateTimeOption(blueprintListObject, isExternal)?.let { results.add(it) }
        generator.generateTicketHolderOption(blueprintListObject)?.let { results.add(it) }

        return results
    }

    override fun getOriginalProduct(
        productDataForm: ProductDataForm,
        productList: List<Product>,
        isDirectPurchase: Boolean
    ): Product? {
        // find returns the first product in list order whose efaId plus '-' prefixes this value,
        // or null if none does. For example, "A12-3" matches "A12" but not "A1", since "A12-3"
        // does not start with "A1-".
        val efaIdStartWith = productDataForm.efaId
        var originalProduct: Product? = null

        // the form's efaId starts with the original product's efaId followed by '-'
        productList
            .find { efaIdStartWith.startsWith(it.efaId + "-") }
            .apply { originalProduct = this }

        return originalProduct
    }

    override suspend fun repurchaseProductFromMyTicket(
        myTicket: MyTicket,
        originalProductList: List<Product>,
        efaBackend: EFA,
    ): Pair<Product?, TicketingError?> {
        return Pair(null, null)
    }

    override suspend fun validateProductDataForm(
        productDataForm: ProductDataForm,
        originalTripResultsProductList: List<Product>,
        productDescriptions: Map<String, ProductDescription>,
        efa: EFA,
    ): Pair<Product?, TicketingError?> {
        // The base validation runs first, and its product and error are passed through unchanged
        // unless it gave a product with no error.
        val superValidate = super.validateProductDataForm(
            productDataForm,
            originalTripResultsProductList,
            productDescriptions,
            efa,
        )

        var validatedProduct = superValidate.first
        var ticketingError = superValidate.second

        // no errors
        if (validatedProduct != null && ticketingError == null) {
            // copy keeps every other product field. Gross and net are both the form price with 0%
            // tax in GBP, so a form price of 10.0 gives 10.0 for both. The form's productNumber
            // becomes the properties' productId.
            validatedProduct = validatedProduct.copy(
                mainTicketDetail = TicketDetail(
                    id = productDataForm.efaId,
                    name = productDataForm.ticketName,
                    currency = "GBP",
                    priceLevel = productDataForm.priceLevel,
                    priceBrutto = productDataForm.price,
                    priceNetto = productDataForm.price,
                    taxPercent = 0.0,
                    validFrom = productDataForm.validFrom,
                    validTo = productDataForm.validTo,
                    relationKeys = productDataForm.relationKeys,
                    properties = Properties(productId = productDataForm.productNumber),
                    journeys = productDataForm.journeys
                ),
            )
        }

        return Pair(validatedProduct, ticketingError)
    }

    override suspend fun validateProduct(
        product: Product,
        isDirectPurchase: Boolean,
        personalizationBackend: PersonalizationBackend?,
        efaBackend: EFA?,
        loginParameters: LoginParameters?,
    ): TicketingError? {
        // Direct purchase is always refused here. Without loginParameters no permission check runs
        // and null means no error, otherwise checkPermissions decides.
        if (isDirectPurchase) return TicketingError(TicketingErrorCodes.NotDirectlyPurchasableProduct.code, "Direct purchase not possible for this tariff")

        if (loginParameters == null) return null

        // check permissions
        return checkPermissions(product, loginParameters, personalizationBackend)
    }

    override suspend fun setUpActiveChildProduct(
        product: Product,
        isDirectPurchase: Boolean,
        efaBackend: EFA?,
        shopBackend: ShopBackend?,
        loginParameters: LoginParameters?,
        shoppingCart: ShoppingCart?,
    ): TicketingError? {
        // Direct purchase is refused before any child product lookup.
        if (isDirectPurchase) return TicketingError(TicketingErrorCodes.NotDirectlyPurchasableProduct.code, "Direct purchase not possible for this tariff")
        // The lookup runs only when the product has no active child yet; otherwise the result
        // stays null and the checks on it below are skipped.
        val activeChildProductResult = if (product.activeChildProduct == null) getActiveChildProduct(product) else null

        // error check
        if (activeChildProductResult?.second != null) return activeChildProductResult.second

        // validate result of activechildproduct
        if (isDirectPurchase && activeChildProductResult?.first == null) return TicketingError(
            TicketingErrorCodes.NotValidCombination.code,
            "",
        )

        logger.debug { "activechild result=${activeChildProductResult?.first}" }

        // get tempactivechildproduct which has current price etc
        val tempActiveChildProduct = if (isDirectPurchase || product.activeChildProduct == null) activeChildProductResult?.first else product.activeChildProduct

        logger.debug { "tempactivechild !=null ->${tempActiveChildProduct != null}" }

        // The active child takes its price and ticket detail from mainTicketDetail, so it reflects
        // the detail built in validateProductDataForm.
        product.activeChildProduct = tempActiveChildProduct!!.copy(
            price = getPrice(product.mainTicketDetail),
            ticketDetail = product.mainTicketDetail,
        )

        // Credit is adjusted only when totalCredit exceeds 1; a product with totalCredit 1 skips
        // it.
        if (product.activeChildProduct != null && product.totalCredit > 1) {
            checkAndAdjustAvailableCredit(
                product,
                efaBackend!!,
                shopBackend, loginParameters, shoppingCart,
            )
        }
        // null signals that setup succeeded.
        return null
    }
}
