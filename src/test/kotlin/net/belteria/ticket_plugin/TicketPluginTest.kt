/*
 * Tests the plugin's session, product, cart, voucher and purchase jobs through the same Host
 * channel, against local services. start() initialises the plugin and empties the cart before
 * every test, and stop() logs out afterwards. Each test logs in itself when it needs a user, with
 * a fresh subject unless it names one. chosenProduct() and validProduct() fill in a product the
 * way the app does and have the plugin validate and price it; the cart and purchase tests build on
 * that product. Payments are completed by marking orders paid at the shop directly, between the
 * jobs that wait for them.
 */
package net.belteria.ticket_plugin

import net.belteria.host.Host
import net.belteria.standin.ShopServer
import net.belteria.standin.StandIns
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.time.Instant
import java.time.temporal.ChronoUnit

@RunWith(RobolectricTestRunner::class)
class TicketPluginTest {
    private val channel = "belteria.ticketing/ticketingMethods"
    private lateinit var host: Host

    @Before
    fun start() {
        StandIns.start()
        host = Host {}
        call("init", mapOf(
            "customerKey" to "vrn", "isDebugMode" to false,
            "shopBackend" to """{"key":"vrn","client":"belteria","organisation":"vrn","baseUrl":"http://127.0.0.1:18085","voucherDir":"voucher","shopDir":"shop"}""",
            "efaBackend" to """{"key":"vrn","url":"http://127.0.0.1:18083/vrn"}""",
            "personalizationBackend" to """{"key":"vrn","baseUrl":"http://127.0.0.1:18087/"}""",
            "directProductListUrl" to "http://127.0.0.1:18086/direct",
            "fromTripProductListUrl" to "http://127.0.0.1:18086/tripResults",
        ))
        // Emptied after init so that no item left by an earlier test in the process counts in this
        // test's totals.
        call("clearShoppingCart")
    }

    /** The library's caches and stored tickets are process-wide: leave none to other tests. */
    @After
    fun stop() {
        call("logout")
    }

    /**
     * A failed cast means the job did not answer Success; the NotImplemented check below calls
     * host.call directly for that reason.
     */
    private fun call(method: String, args: Any? = null) = (host.call(channel, method, args) as Host.Answer.Success).value

    private fun json(method: String, args: Any? = null) = JSONObject(call(method, args) as String)

    /**
     * Throws when the answer has no error object, so it also asserts that the job failed.
     */
    private fun errorCode(answer: JSONObject) = answer.getJSONObject("error").getInt("code")

    /** A user of its own for each test (the shop keeps orders per JWT subject), or the file's customer [sub]. */
    private fun login(sub: String = "u${System.nanoTime()}") {
        // The payload carries only sub, Base64url-encoded without padding, and sits between fixed
        // first and last parts.
        val payload = java.util.Base64.getUrlEncoder().withoutPadding().encodeToString("""{"sub":"$sub"}""".toByteArray())
        call("login", mapOf("token" to "eyJhbGciOiJIUzI1NiJ9.$payload.c2ln", "validToInSecondsSinceNow" to "3600"))
    }

    /** The direct list's Einzelfahrschein as Dart sends it once the user chose a stop, a price level ([level]) and a time. */
    private fun chosenProduct(level: String? = "1"): String {
        // Reloads the direct list and takes the EZ product; first throws if the list lacks it.
        val products = json("directProducts", mapOf("updateProductList" to true)).getJSONArray("value")
        val product = (0 until products.length()).map { products.getJSONObject(it) }.first { it.getString("efaId") == "EZ" }
        val options = product.getJSONArray("customRequiredOptions")
        for (option in (0 until options.length()).map { options.getJSONObject(it) }) when (option.getString("optionKey")) {
            "StartStop" -> option.put("actualData", JSONObject(mapOf("id" to "de:05513:1001", "name" to "Gelsenkirchen Hbf")))
            "PriceLevel" -> option.put("actualData", level?.let { JSONObject(mapOf("value" to it, "displayValue" to "")) } ?: JSONObject.NULL)
            "DateTime" -> option.put("actualData", Instant.now().plus(1, ChronoUnit.HOURS).truncatedTo(ChronoUnit.SECONDS).toString())
        }
        return product.toString()
    }

    private fun validProduct(): String {
        // Validated as a direct purchase; the assert fails the calling test if the product is not
        // valid.
        val answer = json("validateProduct", mapOf("product" to chosenProduct(), "isDirectPurchase" to true))
        assertTrue(answer.getJSONObject("value").getBoolean("isValid"))
        // Returns the validated product from the answer rather than the one sent; that is the one
        // carrying the price, priceBrutto 3.1.
        return answer.getJSONObject("value").getJSONObject("product").toString()
    }

    /**
     * Read anew on every call, so each assert sees the plugin's current cart.
     */
    private fun cart() = json("getShoppingCart").getJSONObject("value")

    @Test
    fun sessionAndSettingsJobs() {
        // Jobs with nothing to return answer an empty string.
        assertEquals("", call("setLanguage", mapOf("languageCode" to "en")))
        assertEquals("1.5.12", call("getVersionNumber"))
        assertTrue((call("getLogFilePaths") as List<*>).single().toString().endsWith("BELTERIA_TICKETING.log"))
        assertEquals("", call("setConsoleLoggingEnabled", mapOf("isDebugMode" to false)))
        assertFalse(json("getSecurityStatus").getBoolean("isLocked"))
        // Before login the shop jobs refuse.
        assertEquals(8, errorCode(json("checkVoucher", mapOf("voucherCode" to "WILLKOMMEN5"))))
        assertEquals(8, errorCode(json("getCustomerInfo")))
        assertEquals(8, errorCode(json("checkDeleteDependencies")))
        // The fixed subject erika is what makes getCustomerInfo return the customer named Erika.
        login("erika")
        assertTrue((call("getAccessToken") as String).startsWith("eyJ"))
        assertEquals("Erika", json("getCustomerInfo").getJSONObject("value").getString("FirstName"))
        assertFalse(json("checkDeleteDependencies").getJSONObject("value").getBoolean("HasValidTickets"))
        assertEquals("", call("clearCache"))
        assertEquals("", call("logout"))
        // After logout no token is left, and the job answers null.
        assertEquals(null, call("getAccessToken"))
        // An unknown job name is answered NotImplemented rather than with a failure value.
        assertEquals(Host.Answer.NotImplemented, host.call(channel, "noSuchJob", null))
    }

    @Test
    fun productListsAndProductChecks() {
        login()
        assertEquals(4, json("directProducts", mapOf("updateProductList" to true)).getJSONArray("value").length())
        assertEquals(2, json("tripResultsProducts", mapOf("updateProductList" to true)).getJSONArray("value").length())
        assertEquals(4, json("externalProductList", mapOf("updateExternalProductList" to true)).getJSONArray("value").length())
        val form = """{"efaId":"EZ","tariff":"VRN","priceLevel":"1"}"""
        assertEquals(true, call("isDirectlyPurchasable", mapOf("productDataForm" to form)))
        assertEquals(true, call("isFromTripResultPurchasable", mapOf("productDataForm" to form)))
        // An efaId the list does not know is not purchasable, and validating it fails with error
        // code 2.
        assertEquals(false, call("isDirectlyPurchasable", mapOf("productDataForm" to """{"efaId":"XX","tariff":"VRN"}""")))
        assertEquals("EZ", json("validateProductDataForm", mapOf("productDataForm" to form)).getJSONObject("value").getString("efaId"))
        assertEquals(2, errorCode(json("validateProductDataForm", mapOf("productDataForm" to """{"efaId":"XX","tariff":"VRN"}"""))))
        // Without a price level the product fails validation; with one it is priced by the EFA.
        val invalid = json("validateProduct", mapOf("product" to chosenProduct(level = null), "isDirectPurchase" to true))
        // The failure still carries a value whose isValid is false.
        assertEquals(10, errorCode(invalid))
        assertFalse(invalid.getJSONObject("value").getBoolean("isValid"))
        assertEquals(3.1, JSONObject(validProduct()).getJSONObject("mainTicketDetail").getDouble("priceBrutto"), 0.001)
    }

    @Test
    fun cartAndVoucherJobs() {
        login()
        val product = validProduct()
        // The first add puts the item in group trip; the later adds pass a null group.
        assertTrue(json("addToShoppingCart", mapOf("product" to product, "groupId" to "trip")).getBoolean("value"))
        // The item is taken from the cart's own JSON, so the removal names exactly what the cart
        // holds.
        val item = cart().getJSONArray("cartItems").getJSONObject(0).toString()
        assertEquals(3.1, cart().getDouble("totalPrice"), 0.001)
        assertEquals("", call("removeItemFromShoppingCart", mapOf("shoppingCartItem" to item)))
        assertEquals(0, cart().getJSONArray("cartItems").length())
        json("addToShoppingCart", mapOf("product" to product, "groupId" to null))
        // The cart's whole item array, as a JSON string, feeds the removal of several items at
        // once.
        val items = cart().getJSONArray("cartItems").toString()
        assertEquals("", call("removeItemsFromShoppingCart", mapOf("shoppingCartItems" to items)))
        assertEquals(0, cart().getJSONArray("cartItems").length())
        json("addToShoppingCart", mapOf("product" to product, "groupId" to null))
        assertEquals(5.0, json("checkVoucher", mapOf("voucherCode" to "WILLKOMMEN5")).getJSONObject("value").getDouble("TotalPrice"), 0.001)
        // A code the shop does not know is refused and leaves the cart without a voucher.
        assertEquals(404, errorCode(json("applyVoucherCode", mapOf("voucherCode" to "GIBTSNICHT"))))
        assertTrue(cart().isNull("voucher"))
        json("applyVoucherCode", mapOf("voucherCode" to "ZEHNPROZENT"))
        // Once applied, the voucher appears in the cart under its VoucherNumber until clearVoucher
        // removes it.
        assertEquals("ZEHNPROZENT", cart().getJSONObject("voucher").getString("VoucherNumber"))
        assertEquals("", call("clearVoucher"))
        assertTrue(cart().isNull("voucher"))
        assertEquals("", call("clearShoppingCart"))
        assertEquals(0, cart().getJSONArray("cartItems").length())
    }

    @Test
    fun purchaseJobsWaitForThePayment() {
        login()
        json("addToShoppingCart", mapOf("product" to validProduct(), "groupId" to null))
        // The purchase answers a payment redirect whose last path segment is the order id.
        val redirect = json("purchaseShoppingCart", mapOf("payPalRequestId" to null)).getJSONObject("value").getString("redirectUrl")
        val orderId = redirect.substringAfterLast('/')
        val payload = """{"OrderId":"$orderId"}"""
        // Until the order is paid, both the order result and the invoice fail with error code 402;
        // the same payload is sent again after payment.
        assertEquals(402, errorCode(json("sendCreateOrderResultPayload", mapOf("createOrderResultPayload" to payload))))
        assertEquals(402, errorCode(json("downloadPdfInvoice", mapOf("id" to orderId))))
        // Paid at the shop directly; after that, the same two jobs succeed.
        ShopServer.markPaid(orderId.toLong())
        val tickets = json("sendCreateOrderResultPayload", mapOf("createOrderResultPayload" to payload)).getJSONArray("value")
        assertEquals("Einzelfahrschein Erwachsene", JSONObject(tickets.getJSONObject(0).toString()).getString("ticketName"))
        assertTrue(json("downloadPdfInvoice", mapOf("id" to orderId)).getString("value").isNotEmpty())
        // getBestPriceTickets takes the order id string itself as its argument, not a map.
        assertEquals(3.1, json("getBestPriceTickets", orderId).getJSONObject("value").getJSONObject("accumulated").getDouble("price"), 0.001)
        // One adult and one child; only the payment redirect is checked.
        val cibo = json("sendCreateCiBoOrderPayload", mapOf("createCiBoOrderPayload" to """{"NumAdults":1,"NumChildren":1,"NumBikes":0}"""))
        assertTrue(cibo.getJSONObject("value").getString("redirectUrl").contains("/Payment/Pay/"))
    }

    @Test
    fun guestOrderIsConfirmedOncePaid() {
        // No login here: the guest order needs only a validated product.
        val product = validProduct()
        val redirect = json("purchaseGuestOrder", mapOf("product" to product, "paymentProvider" to 0, "paymentMethod" to 1, "voucherCode" to null))
            .getJSONObject("value").getString("redirectUrl")
        val orderId = redirect.substringAfterLast('/')
        // Before payment, validating the guest order fails with error code 402.
        assertEquals(402, errorCode(json("validateGuestOrder", mapOf("orderId" to orderId, "product" to product))))
        // markPaid also records the payer's details, which validation returns under payer with
        // lower-case keys.
        ShopServer.markPaid(orderId.toLong(), mapOf("FirstName" to "Max", "LastName" to "Muster", "Email" to "max@example.org"))
        val validated = json("validateGuestOrder", mapOf("orderId" to orderId, "product" to product)).getJSONObject("value")
        assertEquals("Max", validated.getJSONObject("payer").getString("firstName"))
        val owner = """{"firstName":"Max","lastName":"Muster","email":"max@example.org"}"""
        // The ticket owner goes as a JSON string and the payer as null; confirming yields one
        // ticket for the one product.
        val confirmed = json("confirmGuestOrder", mapOf("ticketOwner" to owner, "payer" to null, "orderId" to orderId)).getJSONObject("value")
        assertEquals(1, confirmed.getJSONArray("tickets").length())
    }
}
