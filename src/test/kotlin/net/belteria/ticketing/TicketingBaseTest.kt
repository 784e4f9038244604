/*
 * Unit-tests the ticketing library below the plugin. It checks how the shop provider turns HTTP
 * answers and connection failures into value and error pairs, and how products and shop payloads
 * survive a JSON round trip. It also checks how the offline stores keep barcodes and login data
 * across instances, and how the cart computes totals and discounts. setUp() installs the
 * library-wide context from the Robolectric application before each test.
 */
package net.belteria.ticketing

import com.sun.net.httpserver.HttpServer
import io.ktor.client.network.sockets.ConnectTimeoutException
import kotlinx.coroutines.runBlocking
import net.belteria.common.error.CommonErrorCodes
import net.belteria.common.util.Context
import net.belteria.common.util.DateTime
import net.belteria.ticketing.data.LoginParameters
import net.belteria.ticketing.data.TicketDetail
import net.belteria.ticketing.data.shop.CreateCiBoOrderPayload
import net.belteria.ticketing.data.shop.ShoppingCart
import net.belteria.ticketing.data.shop.ShoppingCartItem
import net.belteria.ticketing.data.shop.Voucher
import net.belteria.ticketing.error.TicketingError
import net.belteria.ticketing.http.errorOrNull
import net.belteria.ticketing.http.handleBody
import net.belteria.ticketing.http.model.ShopBackend
import net.belteria.ticketing.provider.network.DefaultShopNetworkProvider
import net.belteria.ticketing.provider.offline.BarcodeOfflineProviderImpl
import net.belteria.ticketing.provider.offline.TokenOfflineProviderImpl
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.net.InetSocketAddress
import java.net.ServerSocket

@RunWith(RobolectricTestRunner::class)
class TicketingBaseTest {
    @Before
    fun setUp() {
        net.belteria.ticketing.util.context = Context(RuntimeEnvironment.getApplication())
    }

    private fun shop(port: Int) = DefaultShopNetworkProvider(ShopBackend("k", "client", "org", "http://127.0.0.1:$port", "voucher", "shop"))

    /** Answers every request with [status] and [body]; returns the port. */
    private fun server(status: Int, body: String): HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            val bytes = body.toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json")
            // The exact byte count is passed, so the body is sent with a fixed length.
            exchange.sendResponseHeaders(status, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        start()
    }

    @Test
    fun shopAnswersBecomeValuesOrFailures() = runBlocking {
        val ok = server(200, """{"QrCode":"QR-1"}""")
        val withError = server(200, """{"QrCode":null,"Error":{"Subject":"Shop","Message":"no ticket","MessageId":42}}""")
        val failing = server(500, "{}")
        try {
            // A plain answer becomes its value paired with a null error.
            assertEquals("QR-1" to null, shop(ok.address.port).requestQRCode(1, "t"))
            // Status 200 with an Error object still counts as a failure. MessageId becomes the
            // code and Message becomes the message, under the ticketing tag.
            val (value, error) = shop(withError.address.port).requestQRCode(1, "t")
            assertNull(value)
            assertEquals(listOf(42, "no ticket", TicketingError.tag), listOf(error!!.code, error.message, error.tag))
            // A 500 status gives an error with code 500 under the common tag.
            val serverError = shop(failing.address.port).requestQRCode(1, "t").second!!
            assertEquals(500 to "net.belteria.common", serverError.code to serverError.tag)
        } finally {
            // Stopped with no delay whatever the outcome, so the ports are released.
            listOf(ok, withError, failing).forEach { it.stop(0) }
        }
    }

    @Test
    fun noConnectionAndTimeoutsMapToCommonErrors() = runBlocking {
        // Binding port 0 and closing the socket at once leaves a port with nothing listening, so
        // the connection is refused.
        val closedPort = ServerSocket(0).use { it.localPort }
        val noConnection = shop(closedPort).requestQRCode(1, "t").second!!
        assertEquals(CommonErrorCodes.NoInternetConnection.code, noConnection.code)

        // handleBody turns a ConnectTimeoutException thrown by its block into RequestTimeOut under
        // the common tag.
        val timeout = handleBody<String> { throw ConnectTimeoutException("slow") }.errorOrNull()!!
        assertEquals(CommonErrorCodes.RequestTimeOut.code to "net.belteria.common", timeout.code to timeout.tag)
    }

    @Test
    fun productsAndShopPayloadsKeepTheirShapeInJson() {
        val product = Product(
            efaId = "E1",
            configurableOptions = listOf(DateTimeProductOption(type = DateTimeProductOption.Type.WEEK, actualData = DateTime(1.7e9))),
            customRequiredOptions = listOf(EavCodeProductOption(actualData = "42")),
            customOptionalOptions = listOf(), childProducts = listOf(),
        )
        // toJson followed by fromJson must give an equal product, options and their actualData
        // included.
        assertEquals(product, Product.fromJson(product.toJson()))

        val payload = CreateCiBoOrderPayload(orderId = "7", numAdults = 2)
        // Only the two set fields appear, with capitalised keys; the other properties are left out
        // of the output.
        assertEquals("""{"OrderId":"7","NumAdults":2}""", jsonTicketingParser.encodeToString(CreateCiBoOrderPayload.serializer(), payload))
        assertEquals(payload, CreateCiBoOrderPayload.fromJson("""{"OrderId":"7","NumAdults":2}"""))
    }

    @Test
    fun barcodesAndSessionOutliveTheirStores() {
        // Stores and deletes through one instance; a fresh instance then reads what it left, so
        // the barcodes outlive the object.
        BarcodeOfflineProviderImpl().apply { putBarcode("7", "B7"); putBarcode("8", "B8"); deleteBarcode("8") }
        val barcodes = BarcodeOfflineProviderImpl()
        // A deleted barcode reads back the same as one never stored.
        assertEquals("B7" to "", barcodes.getBarcode("7") to barcodes.getBarcode("8"))
        barcodes.clearBarcodes()
        assertEquals("", BarcodeOfflineProviderImpl().getBarcode("7"))

        // Login parameters saved by one instance are read back by a fresh one; after deleteToken,
        // a new instance has none.
        TokenOfflineProviderImpl().saveLoginParameters(LoginParameters("token", 3600_000))
        val tokens = TokenOfflineProviderImpl()
        assertEquals(LoginParameters("token", 3600_000), tokens.readLoginParameters())
        tokens.deleteToken()
        assertFalse(TokenOfflineProviderImpl().hasLoginParameters())
    }

    @Test
    fun cartTotalsFollowQuantitiesAndVouchers() {
        fun product(id: String, child: Double?, main: Double) = Product(
            efaId = id,
            configurableOptions = listOf(), customRequiredOptions = listOf(), customOptionalOptions = listOf(), childProducts = listOf(),
            activeChildProduct = child?.let { ChildProduct(efaId = id, price = Price(it)) },
            mainTicketDetail = TicketDetail(priceBrutto = main, properties = TicketDetail.Properties(productId = id)),
        )
        fun voucher(type: Voucher.Type, rate: Double, total: Double = 0.0, redeemedBy: String? = null) =
            Voucher(total, 1.0, false, 19.0, rate, DateTime(), DateTime(), 0, "", type, "V", redeemedBy)

        val cart = ShoppingCart()
        fun assertTotals(discount: Double, total: Double) {
            assertEquals(discount, cart.totalDiscount, 1e-9)
            assertEquals(total, cart.totalPrice, 1e-9)
        }
        cart.addToShoppingCart(ShoppingCartItem(1.0, quantity = 3, product = product("A", 2.5, 9.0)))
        cart.addToShoppingCart(ShoppingCartItem(2.0, quantity = 1, product = product("B", null, 4.0)))
        // 3 × 2.5 for A (its child price, not its main 9.0) plus 1 × 4.0 for B (no child, so its
        // main price) gives 11.5.
        assertTotals(0.0, 11.5)

        // 10 % of the whole cart: 1.15 off, leaving 10.35.
        cart.applyVoucher(voucher(Voucher.Type.Percentage4Cart, 10.0))
        assertTotals(1.15, 10.35)
        // A new voucher replaces the previous one rather than adding to it: 25 % of B's 4.0 is
        // 1.0, leaving 10.5.
        cart.applyVoucher(voucher(Voucher.Type.Percentage4Ticket, 25.0, redeemedBy = "B"))
        assertTotals(1.0, 10.5)
        // The numeric voucher takes 4.0 off the 11.5, leaving 7.5.
        cart.applyVoucher(voucher(Voucher.Type.Numeric, 0.0, total = 5.0))
        assertTotals(4.0, 7.5)
    }
}
