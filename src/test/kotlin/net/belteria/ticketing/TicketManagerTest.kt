/*
 * Robolectric tests of the ticket managers against a local HTTP server that answers product list,
 * EFA ticket detail, shop quota and order requests from mutable fields. setUp starts the server,
 * builds a VRN manager on its port, and clears the stored product lists and the shared shopping
 * cart; tearDown logs out and stops the server. Tests change the fields before the manager sends
 * its requests, so each answer reflects the test's setting at the time of the request.
 */
package net.belteria.ticketing

import com.sun.net.httpserver.HttpServer
import kotlinx.coroutines.runBlocking
import net.belteria.common.util.Context
import net.belteria.common.util.DateTime
import net.belteria.ticketing.data.RelationKey
import net.belteria.ticketing.data.TicketDetail
import net.belteria.ticketing.data.shop.CreditMyTicket
import net.belteria.ticketing.data.shop.PurchasedMyTicket
import net.belteria.ticketing.error.TicketingErrorCodes
import net.belteria.ticketing.extension.getProductOption
import net.belteria.ticketing.http.model.EfaBackend
import net.belteria.ticketing.http.model.PersonalizationBackend
import net.belteria.ticketing.http.model.ShopBackend
import net.belteria.ticketing.util.ticketstorage.TicketStorage
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.net.InetSocketAddress

@RunWith(RobolectricTestRunner::class)
class TicketManagerTest {
    private lateinit var server: HttpServer
    private lateinit var manager: TicketManager
    private var quotaTickets = "[]"
    private var orders = "[]"
    private var ticketDetail = """{"ticketDetail":{"id":"C1","priceBrutto":7.5}}"""
    /**
     * When this is set, requests whose query holds ticketID=<id>& are answered with status 500.
     */
    private var failingTicketId: String? = null

    /**
     * One VRN product, P1, that requires a ValidFrom option and has a single adult child, C1, at
     * 7.5.
     */
    private var productList = """{"Products":[{"Tariff":"VRN","EfaId":"P1","Name":"Day ticket",
        "ProductValidFrom":"2020-01-01T00:00:00Z","CustomOptionsRequired":{"ValidFrom":{}},
        "ProductChild":[{"EfaId":"C1","Name":"Day ticket adult","Price":7.5}]}]}"""

    @Before
    fun setUp() {
        // The ticketing package's context is set before any manager is built.
        net.belteria.ticketing.util.context = Context(RuntimeEnvironment.getApplication())
        // The product list, the EFA's ticket details and the shop's quota and orders, by path.
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { exchange ->
                val path = exchange.requestURI.path
                // This only matches when another parameter follows the id, because the pattern
                // ends in &; a request without a query never fails.
                val failing = failingTicketId != null && exchange.requestURI.query.orEmpty().contains("ticketID=$failingTicketId&")
                val body = when {
                    path.endsWith("/products") -> productList
                    path.endsWith("XML_TICKETDETAIL_REQUEST") -> ticketDetail
                    path.endsWith("Shop/QuotaTicket") -> """{"QuotaTickets":$quotaTickets}"""
                    path.endsWith("Shop/ListOrdersV2") -> """{"ListOrdersResults":$orders}"""
                    else -> "{}"
                }.toByteArray()
                exchange.responseHeaders.add("Content-Type", "application/json")
                // A failing request still sends the chosen body, only with status 500.
                exchange.sendResponseHeaders(if (failing) 500 else 200, body.size.toLong())
                exchange.responseBody.use { it.write(body) }
            }
            start()
        }
        manager = VRNTicketManager(shopBackend(), efaBackend(), PersonalizationBackend("p", base())).apply { productDirectListUrl = "${base()}/products" }
        // The shopping cart is reached through TicketManager rather than the instance, so it is
        // emptied before each test.
        TicketStorage.clearProductLists()
        TicketManager.currentShoppingCart.clearShoppingCart()
    }

    private fun base() = "http://127.0.0.1:${server.address.port}"
    private fun shopBackend() = ShopBackend("k", "client", "org", base(), "voucher", "shop")
    private fun efaBackend() = EfaBackend("efa", "${base()}/efa")

    @After
    fun tearDown() {
        // Each test's login is undone before the server stops.
        manager.logout()
        server.stop(0)
    }

    @Test
    fun productListIsBuiltFromTheListAnswer() = runBlocking {
        val products = manager.getProductList(true).value!!
        assertEquals(listOf("P1"), products.map { it.efaId })
        val product = products.single()
        assertEquals("VRN" to listOf("C1"), product.tariff to product.childProducts.map { it.efaId })
        assertEquals(7.5, product.childProducts.single().price!!.price, 0.0)
        // The required ValidFrom entry in the list becomes a DateTimeProductOption.
        assertTrue(product.getProductOption<DateTimeProductOption>() != null)
    }

    @Test
    fun validateProductChecksOptionsAndDate() = runBlocking {
        val product = manager.getProductList(true).value!!.single()
        fun validate(p: Product) = runBlocking { manager.validateProduct(p, false) }

        val dateOption = product.getProductOption<DateTimeProductOption>()!!
        // A start one hour from now passes the date check.
        dateOption.actualData = DateTime() + 3600
        val valid = validate(product)
        assertEquals(true to null, valid.value!!.isValid to valid.error)
        // Validation fills in the main ticket detail from the EFA ticket detail answer.
        assertEquals("C1", valid.value!!.product.mainTicketDetail!!.id)

        // An extra required EAV code option with no data makes the product not purchasable.
        val missing = validate(product.copy(customRequiredOptions = product.customRequiredOptions + EavCodeProductOption()))
        assertEquals(false to TicketingErrorCodes.ProductNotPurchasable.code, missing.value!!.isValid to missing.error!!.code)

        // latestDate is one day ahead but the chosen start is three days ahead, so the date check
        // fails.
        val tooLate = product.copy(customRequiredOptions = listOf(dateOption.copy(latestDate = DateTime() + 86400, actualData = DateTime() + 3 * 86400)))
        val late = validate(tooLate)
        assertEquals(false to TicketingErrorCodes.ProductNotPurchasableAtSelectedDateTime.code, late.value!!.isValid to late.error!!.code)
    }

    /**
     * Builds a product with no options whose active child is priced at the detail's gross price
     * and carries the given quota info.
     */
    private fun cartProduct(efaId: String, totalCredit: Int, detail: TicketDetail, quota: QuotaPurchaseInfo? = null) = Product(
        tariff = "VRN", efaId = efaId, totalCredit = totalCredit,
        configurableOptions = listOf(), customRequiredOptions = listOf(), customOptionalOptions = listOf(), childProducts = listOf(),
        mainTicketDetail = detail,
        activeChildProduct = ChildProduct(efaId = efaId, price = Price(detail.priceBrutto), ticketDetail = detail, quotaPurchaseInfo = quota),
    )

    @Test
    fun cartAddsChargingTicketsForMultiUnitProducts() = runBlocking {
        manager.login("token", 3600_000)
        quotaTickets = """[{"BasicTicketId":"CH10","QuotaCredit":1}]"""
        // U1 has 10 units in total, needs 4, and names CH10 as its default tariff product.
        val units = TicketDetail(id = "U1", priceBrutto = 2.0, timeValidity = "MULTIUNITS",
            properties = TicketDetail.Properties(totalUnits = 10, numberOfUnits = 4, tariffProductDefault = listOf(TicketDetail.TariffProduct("CH10"))))
        val charging = QuotaPurchaseInfo("Charge 10", "CH10", TicketDetail(id = "CH10", priceBrutto = 18.0), pricePerCharge = Price(18.0))
        manager.addProductToShoppingCart(cartProduct("U1", 1, units, charging), null)

        // 4 units needed, 1 known: one charging ticket of 10 units is added, marked artificial.
        val items = TicketManager.currentShoppingCart.shoppingCartItems
        assertEquals(listOf("U1" to false, "CH10" to true), items.map { it.product.efaId to it.isArtificial })
        // The quantity is 1, because a single charge of 10 units exceeds the 3 units that are
        // missing.
        assertEquals(1, items.last().quantity)

        // With 8 credits the shop covers both items' 4 units each, so the artificial charging
        // ticket is gone once U2 is added.
        quotaTickets = """[{"BasicTicketId":"CH10","QuotaCredit":8}]"""
        manager.addProductToShoppingCart(cartProduct("U2", 1, units.copy(id = "U2"), charging), null)
        assertEquals(listOf("U1", "U2"), TicketManager.currentShoppingCart.shoppingCartItems.map { it.product.efaId })
    }

    @Test
    fun cartPricesMultiTripItemsFromRemainingTrips() = runBlocking {
        manager.login("token", 3600_000)
        // Order ticket T5 allows 5 uses and has used 4, which leaves 1 trip.
        orders = """[{"Id":1,"BookingDate":"2026-01-01T00:00:00Z","Tickets":[
            {"Id":11,"TicketId":"T5","AllowedQuota":5,"UsedQuota":4,"Details":[{"Id":111,"AreaNumber":"1"}]}]}]"""
        val trips = TicketDetail(id = "T5", priceBrutto = 9.0, properties = TicketDetail.Properties(numberOfUnits = 1))
        // Both items are the same T5 product, with a total credit of 5 and one unit each.
        manager.addProductToShoppingCart(cartProduct("T5", 5, trips), null)
        manager.addProductToShoppingCart(cartProduct("T5", 5, trips), null)

        // One trip is left on the bought ticket: the first item uses it, the second is charged.
        val prices = TicketManager.currentShoppingCart.shoppingCartItems.map { it.product.activeChildProduct!!.price!!.price }
        assertEquals(listOf(0.0, 9.0), prices)
    }

    /** A failed ticket detail request for the quota ticket whose credit is checked is reported, not thrown. */
    @Test
    fun quotaTicketDetailErrorsAreReported() = runBlocking {
        manager.login("token", 3600_000)
        // The child C1 is a multi-unit ticket of one unit, so validation goes on to check quota
        // credit.
        ticketDetail = """{"ticketDetail":{"id":"C1","priceBrutto":2.0,"timeValidity":"MULTIUNITS","properties":{"numberOfUnits":1}}}"""
        // Requests that name Q4 as ticketID return 500, which is the status both managers meet.
        failingTicketId = "Q4"
        fun quotaProduct(tariff: String) = Product(tariff = tariff, efaId = "Q4", totalCredit = 4,
            configurableOptions = listOf(), customRequiredOptions = listOf(), customOptionalOptions = listOf(),
            childProducts = listOf(ChildProduct(efaId = "C1")), activeChildProduct = ChildProduct(efaId = "C1"))

        val rvv = RVVTicketManager(shopBackend(), efaBackend(), PersonalizationBackend("p", base())).apply { productDirectListUrl = "${base()}/products" }
        // The RVV validator's tariff key is empty.
        val rvvResult = rvv.validateProduct(quotaProduct(""), false)
        // RVV reports the request's 500 status as the error code and marks the product invalid.
        assertEquals(false to 500, rvvResult.value!!.isValid to rvvResult.error!!.code)
        // VRN carries on without the quota information.
        val vrnResult = manager.validateProduct(quotaProduct("VRN"), false)
        // VRN leaves the quota purchase info empty instead of failing.
        assertEquals(null, vrnResult.value!!.product.activeChildProduct!!.quotaPurchaseInfo)
    }

    /** WTB (WECA): the blueprint's price level code, ticket details without a price level, and a credit ticket's product number. */
    @Test
    fun wtbOptionsFollowTheBlueprintAndTheTicketDetails() = runBlocking {
        // W1 picks its relation from a value list and has price level, price level code and
        // product number options; W2 picks its relation by ticket type.
        productList = """{"Products":[
            {"Tariff":"WTB","EfaId":"W1","Name":"Zone ticket","ProductValidFrom":"2020-01-01T00:00:00Z","CustomOptionsRequired":{
                "RelationId":{"Type":"value","Values":[{"Value":"101","Name":"Bristol"}]},"PriceLevel":{},"PriceLevelCode":null,"ProductNumber":null}},
            {"Tariff":"WTB","EfaId":"W2","Name":"Type ticket","ProductValidFrom":"2020-01-01T00:00:00Z","CustomOptionsRequired":{
                "RelationId":{"Type":"tickettype","TicketType":"zone"},"PriceLevel":{}}}]}"""
        // The ticket detail gives price level code PLC and no price levels.
        ticketDetail = """{"ticketDetail":{"id":"W1","priceBrutto":4.5,"properties":{"priceLevelCode":"PLC"}}}"""
        val weca = WECATicketManager(shopBackend(), efaBackend(), PersonalizationBackend("p", base()), Context(RuntimeEnvironment.getApplication()))
            .apply { productDirectListUrl = "${base()}/products"; productNaListUrl = "${base()}/products" }
        val products = weca.getProductList(true).value!!
        val (byRelation, byType) = listOf("W1", "W2").map { id -> products.single { it.efaId == id } }

        weca.validateProduct(byRelation, true)
        // Validation copies the detail's price level code into the blueprint's option.
        assertEquals("PLC", byRelation.getProductOption<PriceLevelCodeProductOption>()!!.actualData)
        // With no price levels in the detail, the option offers none.
        assertEquals(listOf<PriceLevel>(), byRelation.getProductOption<PriceLevelProductionOption>()!!.availablePriceLevels)

        byType.getProductOption<RelationIdTicketTypeProductionOption>()!!.apply {
            // W2's relation is chosen by hand: one ticket detail for relation 101, which is also
            // the selected value.
            availableDataList = listOf(TicketDetail(id = "W2", relationKeys = listOf(RelationKey(id = "101"))))
            actualData = availableDataList.first()
        }
        weca.validateProduct(byType, true)
        // Choosing by ticket type gives no price levels either.
        assertEquals(listOf<PriceLevel>(), byType.getProductOption<PriceLevelProductionOption>()!!.availablePriceLevels)

        // A credit of 4 with 1 used, price level 3, and one purchased ticket with product number
        // PN7.
        val credit = CreditMyTicket(allowedQuota = 4, usedQuota = 1, tariff = "WTB", ticketId = "W1", ticketClass = "W1", priceLevel = "3",
            purchasedMyTickets = listOf(PurchasedMyTicket(productNumber = "PN7", eavCode = "E1")))
        val fromCredit = weca.getProductFromCredit(credit).value!!
        // The purchased ticket's product number becomes the option's initial data.
        assertEquals("PN7", fromCredit.getProductOption<ProductNumberProductOption>()!!.initialData)
        // The credit's price level becomes the price level code.
        assertEquals("3", fromCredit.getProductOption<PriceLevelCodeProductOption>()!!.actualData)
    }
}
