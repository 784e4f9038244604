/*
 * Exercises the payment plugin on channel "payment_plugin" through a new Host for each test, after
 * starting StandIns before every test. Each argument goes as a map with a single "data" entry
 * holding JSON text, and string answers are parsed back into a JSONObject. init must come first:
 * it sends baseUrl and useMockBackend, then a token unless null is given, and calls before init
 * fail. Each answer carries either a "value" or an "error". The tests check which one results from
 * server answers, a missing token, an unreachable port and the mock backend.
 */
package net.belteria.payment

import net.belteria.host.Host
import net.belteria.standin.StandIns
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PaymentPluginTest {
    private val server = "http://127.0.0.1:18081"
    /**
     * Port 1 on the loopback address; with a token set, a request there fails with Error.io's
     * code, as the 401 test shows.
     */
    private val closedPort = "http://127.0.0.1:1"
    private val token = "eyJhbGciOiJub25lIn0.eyJzdWIiOiJ1MSJ9.x" // {"sub":"u1"}, a customer in stubs/data/payment.json
    /**
     * Set in start() before each test, so no state carries over between tests.
     */
    private lateinit var host: Host

    @Before
    fun start() {
        // Runs before each test here, not once per class as in the navigation tests.
        StandIns.start()
        host = Host()
    }

    /**
     * Without data the arguments are null, not an empty map; any answer other than Success fails
     * the cast.
     */
    private fun pay(method: String, data: String? = null) =
        (host.call("payment_plugin", method, data?.let { mapOf("data" to it) }) as Host.Answer.Success).value

    /**
     * setToken is sent only for a non-null token, so passing null leaves the middleware without
     * one.
     */
    private fun init(baseUrl: String, token: String? = this.token, mock: Boolean = false) {
        pay("init", """{"baseUrl":"$baseUrl","useMockBackend":$mock}""")
        token?.let { pay("setToken", it) }
    }

    /**
     * Only for methods that answer a JSON string; getLogFilePaths answers a list and goes through
     * pay directly.
     */
    private fun result(method: String, data: String) = JSONObject(pay(method, data) as String)
    private fun paymentInfo(forceReload: Boolean) = result("getPaymentInfo", """{"forceReload":$forceReload}""")
    /**
     * Looks only at the first customer result; single() fails unless exactly one of its pay
     * methods is marked favourite.
     */
    private fun favoured(info: JSONObject) = info.getJSONObject("value").getJSONArray("allCustomerResults").getJSONObject(0)
        .getJSONObject("customerResult").getJSONArray("paymethods").let { pms ->
            (0 until pms.length()).map { pms.getJSONObject(it) }.single { it.getBoolean("isFavorite") }.getString("paymethodId")
        }
    /**
     * Only paymethodId varies; the customer, provider and user fields stay fixed.
     */
    private fun favour(paymethodId: String) = result("favourPaymentMethod",
        """{"customerId":"c1","paymentMethod":9,"paymethodId":"$paymethodId","providerName":"PayPal","userId":7}""")

    @Test
    fun versionAnswersTheLibraryVersionAndOtherMethodsAreNotImplemented() {
        assertEquals(Version.number, JSONObject(pay("version") as String).getString("number"))
        assertEquals(Host.Answer.NotImplemented, host.call("payment_plugin", "unknownMethod", null))
        // A call before init is answered with an error.
        val beforeInit = host.call("payment_plugin", "getPaymentInfo", mapOf("data" to "{}"), timeoutMillis = 2_000)
        assertEquals("UninitializedPropertyAccessException", (beforeInit as Host.Answer.Error).code)
    }

    @Test
    fun getPaymentInfoAnswersTheCustomersPaymentInfo() {
        init(server)
        val value = paymentInfo(forceReload = true).getJSONObject("value")
        assertEquals("Anna", value.getJSONObject("address").getString("firstName"))
        assertEquals("PayPal", value.getJSONArray("allCustomerResults").getJSONObject(0).getString("paymentProvider"))
    }

    @Test
    fun getLogFilePathsAnswersThePaymentLogFile() {
        init(server, token = null)
        paymentInfo(forceReload = true) // logs an error: no token
        assertTrue((pay("getLogFilePaths") as List<*>).single().toString().endsWith("/logs/BELTERIA_PAYMENT.log"))
    }

    @Test
    fun withoutATokenTheMiddlewareAnswers401WithoutARequest() {
        init(closedPort, token = null)
        // The 401 comes back even against the closed port, which shows no request was made.
        assertEquals(401, paymentInfo(forceReload = true).getJSONObject("error").getInt("code"))
        pay("setToken", token)
        // Once a token is set, a request is attempted and the closed port turns it into Error.io's
        // code.
        assertEquals(Error.io.code, paymentInfo(forceReload = true).getJSONObject("error").getLong("code"))
    }

    @Test
    fun favourPaymentMethodIsSeenAfterTheCachedInfoExpiresOrOnForceReload() {
        init(server)
        assertEquals("pm1", favoured(paymentInfo(forceReload = true)))
        assertTrue(favour("pm2").getJSONObject("value").getBoolean("success"))
        // A non-forced read still returns the cached pm1 after the change.
        assertEquals("pm1", favoured(paymentInfo(forceReload = false)))
        // A forced reload fetches the server's new favourite, pm2.
        assertEquals("pm2", favoured(paymentInfo(forceReload = true)))
    }

    @Test
    fun getTokenizeUrlAnswersTheProvidersRedirect() {
        init(server)
        val value = result("getTokenizeUrl", """{"providerName":"Logpay"}""").getJSONObject("value")
        assertTrue(value.getBoolean("success") && value.getBoolean("requiresDob"))
        // The redirect is built on the configured base URL.
        assertTrue(value.getString("redirectUrl").startsWith(server))
    }

    @Test
    fun anErrorInA200AnswerOrANon2xxAnswerBecomesAnError() {
        init(server)
        // The server answers 200 with an error body, which becomes code 100 with the payment tag.
        assertEquals(JSONObject("""{"code":100,"message":"Unknown pay method","tag":"net.belteria.payment"}""").toString(),
            favour("pm9").getJSONObject("error").toString())
        // Re-initialising with an unknown path makes the server answer 404, which becomes the
        // error's code.
        init("$server/nowhere")
        assertEquals(404, paymentInfo(forceReload = true).getJSONObject("error").getInt("code"))
    }

    @Test
    fun theMockBackendAnswersWithoutAServer() {
        init(closedPort, mock = true)
        // The mock backend answers an empty customer list even with baseUrl on the closed port.
        assertEquals(0, paymentInfo(forceReload = true).getJSONObject("value").getJSONArray("allCustomerResults").length())
    }
}
