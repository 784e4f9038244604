package net.belteria.ticket_plugin

import net.belteria.host.Host
import net.belteria.standin.ShopServer
import net.belteria.standin.StandIns
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.HttpURLConnection
import java.net.URL

/** TicketPlugin's ticket, entitlement, subscription, homezone, favourite, external-product and map jobs. */
@RunWith(RobolectricTestRunner::class)
class TicketJobsTest {
    /**
     * Every job goes to the plugin by this channel name; the method names are the job names.
     */
    private val channel = "belteria.ticketing/ticketingMethods"
    /**
     * Shared by init() and buy(), so the plugin and the direct orders reach the same shop.
     */
    private val shop = "http://127.0.0.1:18085"
    private lateinit var host: Host
    /**
     * Set in start() and reused by buy() and each login(), so orders placed directly belong to the
     * same subject the plugin is logged in as.
     */
    private lateinit var token: String

    @Before
    fun start() {
        StandIns.start()
        host = Host {}
        init("vrn", shop)
        // The subject gets System.nanoTime(), so one test's orders never show up in another's
        // ticket lists; the JSON is Base64url-encoded without padding to form the token's middle
        // part.
        val payload = java.util.Base64.getUrlEncoder().withoutPadding().encodeToString("""{"sub":"t${System.nanoTime()}"}""".toByteArray())
        token = "eyJhbGciOiJIUzI1NiJ9.$payload.c2ln"
        login()
    }

    @After
    fun stop() {
        call("logout")
    }

    /**
     * Replaces the plugin's configuration. The backends are JSON strings inside the argument map,
     * and shopUrl lets a test move only the shop while the other backends stay on their local
     * ports.
     */
    private fun init(customerKey: String, shopUrl: String) = call("init", mapOf(
        "customerKey" to customerKey, "isDebugMode" to false,
        "shopBackend" to """{"key":"vrn","client":"belteria","organisation":"vrn","baseUrl":"$shopUrl","voucherDir":"voucher","shopDir":"shop"}""",
        "efaBackend" to """{"key":"vrn","url":"http://127.0.0.1:18083/vrn","tariffRegionGISUrl":"http://127.0.0.1:18088/wfs"}""",
        "personalizationBackend" to """{"key":"vrn","baseUrl":"http://127.0.0.1:18087"}""",
        "directProductListUrl" to "http://127.0.0.1:18086/direct",
        "fromTripProductListUrl" to "http://127.0.0.1:18086/tripResults",
    ))

    /**
     * The session is given 3600 seconds, passed as a string.
     */
    private fun login() = call("login", mapOf("token" to token, "validToInSecondsSinceNow" to "3600"))

    /**
     * Any answer other than Host.Answer.Success makes the cast throw, so a job that is not
     * answered fails the test right here.
     */
    private fun call(method: String, args: Any? = null) = (host.call(channel, method, args) as Host.Answer.Success).value

    /**
     * For jobs whose value is a JSON string; successes carry "value" and failures carry "error" in
     * the same object.
     */
    private fun json(method: String, args: Any? = null) = JSONObject(call(method, args) as String)

    /**
     * Throws if the answer has no error object, so reading the code also asserts that the job
     * failed.
     */
    private fun errorCode(answer: JSONObject) = answer.getJSONObject("error").getInt("code")

    /** A paid order of the shop's ticket [efaId] for this user (ordered and paid as the app's purchase and the payment page would). */
    private fun buy(efaId: String): Long {
        // Posts straight to the shop, outside the plugin, with the same bearer token the plugin
        // logged in with.
        val connection = URL("$shop/shop/Shop/CreateOrder").openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.setRequestProperty("Authorization", "Bearer $token")
        connection.outputStream.use { it.write("""{"Orders":[{"TicketId":"$efaId","PriceLevel":"1"}]}""".toByteArray()) }
        // The order id is the Id of the first order in the response. markPaid needs this id, so
        // the response must be read before the order can be paid.
        val orderId = JSONObject(connection.inputStream.reader().readText()).getJSONArray("Orders").getJSONObject(0).getLong("Id")
        ShopServer.markPaid(orderId)
        return orderId
    }

    /**
     * Defaults are masks 7 and 15, no dates, no paging and a forced reload; each test overrides
     * only the parameter it checks.
     */
    private fun tickets(timeMask: Int = 7, ticketMask: Int = 15, index: Int? = null, max: Int? = null, force: Boolean = true): JSONArray =
        json("getPurchasedTicketsV2", mapOf("fromDate" to null, "toDate" to null, "index" to index, "maxNumber" to max,
            "timeFilterMask" to timeMask, "ticketFilterMask" to ticketMask, "forceReload" to force)).getJSONArray("value")

    /**
     * Collected as a set, so neither order nor duplicate names count.
     */
    private fun JSONArray.names() = (0 until length()).map { getJSONObject(it).getString("ticketName") }.toSet()

    /**
     * Reloads the list with the defaults and takes the first ticket of that name; if none matches,
     * first throws NoSuchElementException.
     */
    private fun ticket(name: String) = tickets().let { list -> (0 until list.length()).map { list.getJSONObject(it) }.first { it.getString("ticketName") == name } }

    @Test
    fun purchasedTicketsFiltersPagingAndCredit() {
        buy("EZ-E")
        buy("4F")
        assertEquals(setOf("4-Fahrten-Ticket", "Einzelfahrschein Erwachsene"), tickets().names())
        // Quota tickets only; one order a page; none past.
        assertEquals(setOf("4-Fahrten-Ticket"), tickets(ticketMask = 0x01).names())
        // With two paid orders, index 1 and max 1 still yield exactly one ticket.
        assertEquals(1, tickets(index = 1, max = 1).names().size)
        assertEquals(0, tickets(timeMask = 0x02).length())
        // From the store, without asking the shop again.
        assertEquals(setOf("4-Fahrten-Ticket"), tickets(ticketMask = 0x01, force = false).names())
        // The whole ticket is sent back as its JSON string; the job maps it to the product it was
        // bought as, here the 4F passed to buy.
        val credit = ticket("4-Fahrten-Ticket").toString()
        assertEquals("4F", json("getProductFromCredit", mapOf("creditMyTicket" to credit)).getJSONObject("value").getString("efaId"))
    }

    @Test
    fun activationBarcodeAndCiBoDetails() {
        buy("EZ-V")
        val ticket = ticket("Einzelfahrschein im Vorverkauf")
        // Activation answers the ticket with its quota updated; the first use brings usedQuota to
        // 1.
        val activated = json("activateTicket", mapOf("ticket" to ticket.toString())).getJSONObject("value")
        assertEquals(1, activated.getInt("usedQuota"))
        // Activating the already activated copy again fails with error code 22.
        assertEquals(22, errorCode(json("activateTicket", mapOf("ticket" to activated.toString()))))
        // The barcode is asked for by the ticket's detail id, which arrives as a string and is
        // sent as an Int.
        val barcode = json("requestTicketBarcode", mapOf("id" to ticket.getString("orderTicketDetailId").toInt())).getString("value")
        // The value is Base64; once decoded, it contains the product id that was bought.
        assertTrue(String(java.util.Base64.getDecoder().decode(barcode)).contains("EZ-V"))
        // An id with no ticket behind it gives error code 404.
        assertEquals(404, errorCode(json("requestTicketBarcode", mapOf("id" to 1))))
        val redirect = json("sendCreateCiBoOrderPayload", mapOf("createCiBoOrderPayload" to """{"NumAdults":1,"NumChildren":0,"NumBikes":0}"""))
            .getJSONObject("value").getString("redirectUrl")
        // The CiBo order id is the last path segment of the payment redirect; it is paid at the
        // shop before its details are asked for.
        val ciboId = redirect.substringAfterLast('/')
        ShopServer.markPaid(ciboId.toLong())
        assertEquals(3.1, json("getCiBoTicketDetails", mapOf("id" to ciboId)).getJSONObject("value").getDouble("Price"), 0.001)
    }

    /** With the shop out of reach the stored barcode is served, and only a manager whose config allows it activates offline. */
    @Test
    fun offlineBarcodeAndActivation() {
        buy("EZ-V")
        val ticket = ticket("Einzelfahrschein im Vorverkauf")
        val id = ticket.getString("orderTicketDetailId").toInt()
        val barcode = json("requestTicketBarcode", mapOf("id" to id)).getString("value")
        // A last forced reload while the shop is still reachable, before its URL is switched away.
        tickets(timeMask = 5)
        // Re-initialising swaps the shop URL, and the login that follows opens the session again
        // under the new configuration.
        init("vrn", "http://127.0.0.1:9")
        login()
        // The same barcode comes back although the shop can no longer be reached.
        assertEquals(barcode, json("requestTicketBarcode", mapOf("id" to id)).getString("value"))
        // Under customer key vrn, offline activation fails; the test checks only that the code is
        // not 0.
        assertNotEquals(0, errorCode(json("activateTicket", mapOf("ticket" to ticket.toString()))))
        // The same unreachable shop under customer key weca, which does activate offline:
        // usedQuota becomes 1 and validTo is filled.
        init("weca", "http://127.0.0.1:9")
        login()
        val activated = json("activateTicket", mapOf("ticket" to ticket.toString())).getJSONObject("value")
        assertEquals(1, activated.getInt("usedQuota"))
        assertTrue(activated.getString("validTo").isNotEmpty())
    }

    @Test
    fun entitlementJobs() {
        // One Base64 image tagged Png plus a ticket key; the upload answers with the new proof
        // ids, and the first is taken.
        val upload = """{"images":[{"data":"iVBORw0KGgo=","mimeType":"Png"}],"annotationValue":"Schülerausweis","ticket":{"key":"EZ","name":"Einzelfahrschein","tariff":"VRN"}}"""
        val proofId = json("uploadTicketEntitlement", mapOf("uploadData" to upload)).getJSONArray("value").getLong(0)
        // A forced reload of all entitlements with documents; the proof just uploaded is the first
        // entry and is still pending.
        val entitlements = json("requestTicketEntitlements", mapOf("enableDocument" to true, "usage" to null, "id" to null, "forceReload" to true))
            .getJSONArray("value")
        assertEquals(proofId, entitlements.getJSONObject(0).getLong("ID"))
        assertEquals("Pending", entitlements.getJSONObject(0).getString("Status"))
    }

    @Test
    fun subscriptionJobs() {
        buy("MK")
        // After the MK subscription is bought, its info carries a BillingDate and a contract end
        // is answered.
        assertTrue(json("getSubscriptionInfo", mapOf("ticketClass" to "MK")).getJSONObject("value").has("BillingDate"))
        assertTrue(json("getSubscriptionContractEnd", mapOf("ticketClass" to "MK")).has("value"))
        val ticketId = ticket("Monatskarte im Abo").getString("orderTicketDetailId")
        // Cancelling takes the subscription ticket's detail id. Afterwards the info carries a
        // TerminationDate, and TK, which was never bought, gives 404.
        assertTrue(json("sendCancelSubscriptionRequest", mapOf("ticketId" to ticketId)).getBoolean("value"))
        assertTrue(json("getSubscriptionInfo", mapOf("ticketClass" to "MK")).getJSONObject("value").has("TerminationDate"))
        assertEquals(404, errorCode(json("getSubscriptionInfo", mapOf("ticketClass" to "TK"))))
    }

    @Test
    fun homezoneJobs() {
        // Two homezones are offered. Adding 101 makes it the user's first homezone, active;
        // disabling it keeps it listed but inactive.
        assertEquals(2, json("getHomezoneList").getJSONArray("value").length())
        assertTrue(json("addMyHomezone", mapOf("identifier" to "101")).getBoolean("value"))
        assertTrue(json("getMyHomezones").getJSONArray("value").getJSONObject(0).getBoolean("Active"))
        assertTrue(json("disableMyHomezone", mapOf("identifier" to "101")).getBoolean("value"))
        assertFalse(json("getMyHomezones").getJSONArray("value").getJSONObject(0).getBoolean("Active"))
        // 102 was never added, so disabling it fails with 404.
        assertEquals(404, errorCode(json("disableMyHomezone", mapOf("identifier" to "102"))))
    }

    @Test
    fun favouriteAndExternalProductJobs() {
        val products = json("directProducts", mapOf("updateProductList" to true)).getJSONArray("value")
        // Looks up EZ and TK in the reloaded direct list and keeps each as its JSON string; first
        // throws if either is missing.
        val (product, dayTicket) = listOf("EZ", "TK").map { id -> (0 until products.length()).map { products.getJSONObject(it) }.first { it.getString("efaId") == id }.toString() }
        // The favourite object from the answer is kept for the delete below.
        val favourite = json("addFavouriteProduct", mapOf("product" to product, "userId" to "7")).getJSONObject("value")
        json("addFavouriteProduct", mapOf("product" to dayTicket, "userId" to "7"))
        // An external product is saved once the user chose its options.
        val chosen = JSONObject(product).apply {
            val options = getJSONArray("customRequiredOptions")
            // Only the three option keys the test knows get actualData; any other option is left
            // as it is.
            for (option in (0 until options.length()).map { options.getJSONObject(it) }) when (option.getString("optionKey")) {
                "StartStop" -> option.put("actualData", JSONObject(mapOf("id" to "de:05513:1001", "name" to "Gelsenkirchen Hbf")))
                "PriceLevel" -> option.put("actualData", JSONObject(mapOf("value" to "1", "displayValue" to "")))
                "DateTime" -> option.put("actualData", "2027-06-01T10:00:00Z")
            }
        }
        // Saving the product without chosen options fails with error code 10.
        assertEquals(10, errorCode(json("saveExternalProduct", mapOf("product" to product, "userId" to "7"))))
        // The same chosen product is saved twice and yields two ticket ids, oldest first.
        val saved = (1..2).map { json("saveExternalProduct", mapOf("product" to chosen.toString(), "userId" to "7")).getJSONObject("value").getString("ticketId") }
        // Each list holds its own kind only: the favourites oldest first, the saved external products newest first.
        fun list(method: String, key: String) = json(method).getJSONArray("value").let { l -> (0 until l.length()).map { l.getJSONObject(it).getString(key) } }
        assertEquals(listOf("EZ", "TK"), list("getFavouriteProducts", "efaId"))
        assertEquals(saved.reversed(), list("getExternalProducts", "ticketId"))
        // Deleting the first favourite, EZ, leaves TK; deleting saved[1], the newer external
        // product, leaves the older one.
        json("deleteFavouriteProduct", mapOf("product" to favourite.toString()))
        assertEquals(listOf("TK"), list("getFavouriteProducts", "efaId"))
        json("deleteExternalProduct", mapOf("externalMyTicketId" to saved[1]))
        assertEquals(saved.take(1), list("getExternalProducts", "ticketId"))
    }

    @Test
    fun mapAndIdentityJobs() {
        // The relation id 101-102 yields one area per gis id, in that order.
        val areas = json("downloadTariffRegionGisObjects", mapOf("relationId" to "101-102", "net" to "vrn")).getJSONObject("value").getJSONArray("areas")
        assertEquals(listOf("101", "102"), (0 until areas.length()).map { areas.getJSONObject(it).getString("gisId") })
        // Authorities are fetched from the given base URL, and the first one's redirect must start
        // with its Federate path.
        val authorities = json("getFederatedActivationAuthorities", mapOf("federatedActivationBaseUrl" to "http://127.0.0.1:18089")).getJSONArray("value")
        assertTrue(authorities.getJSONObject(0).getString("redirectUrl").startsWith("http://127.0.0.1:18089/Federate?entityId="))
    }
}
