/*
 * Drives the personalization plugin's method channel through a new Host for each test, after
 * StandIns.start(). Most answers are a JSON string whose "data" entry is itself JSON text. That
 * inner object holds a CODE, a RESULT or an ERROR, and RESULT and ERROR are nested JSON text too.
 * Setup runs in order: init creates the library, setMainRequestParameters points it at the
 * servers, and login stores the tokens that later calls use. start signs in with a random code, so
 * each test gets its own account on the shared backend. Two tests write the library's shared
 * preferences directly to force the access token to expire.
 */
package net.belteria.personalization_plugin

import net.belteria.host.Host
import net.belteria.standin.StandIns
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import java.util.UUID

/** PersonalizationPlugin's jobs through the host, against the stand-in personalization backend. */
@RunWith(RobolectricTestRunner::class)
class PersonalizationPluginTest {
    private val channel = "belteria.personalization/methodChannel"
    /**
     * Passed whole as one string under "parameters"; baseUrl ends with a slash, and tokens are
     * fetched with the authorization_code grant.
     */
    private val parameters = """{"baseUrl":"http://127.0.0.1:18082/","client":"belteria-app","accessTokenRequestParameters":
        {"tokenUrl":"http://127.0.0.1:18082/token","grantType":"authorization_code","identifier":"belteria-app",
        "secret":"app-secret","redirectUrl":"belteria://login"}}"""
    private lateinit var host: Host

    @Before
    fun setUp() {
        StandIns.start()
        host = Host()
    }

    /** The inner object of the plugin's envelope {"data":"{...}"}. */
    private fun call(method: String, arguments: Any? = null): JSONObject {
        val answer = host.call(channel, method, arguments) as Host.Answer.Success
        // Parses twice, the envelope and then the string under "data"; an answer without "data"
        // throws a JSONException.
        return JSONObject(JSONObject(answer.value as String).getString("data"))
    }

    /**
     * RESULT and ERROR are stored as JSON text, so they are read as strings and parsed; a numeric
     * RESULT, as from createProfile, is read with getInt instead.
     */
    private fun JSONObject.result() = JSONObject(getString("RESULT"))
    private fun JSONObject.error() = JSONObject(getString("ERROR"))

    private fun init() {
        // Both setup calls answer Success("") when accepted.
        assertEquals(Host.Answer.Success(""), host.call(channel, "init", mapOf("isDebugMode" to false)))
        assertEquals(Host.Answer.Success(""), host.call(channel, "setMainRequestParameters", mapOf("parameters" to parameters)))
    }

    /** Signs in as a new account of the stand-in; answers the login. */
    private fun start(code: String = "user-${UUID.randomUUID()}"): JSONObject {
        init()
        // The code verifier is fixed; only the code differs between accounts.
        return call("login", mapOf("code" to code, "codeVerifier" to "verifier"))
    }

    private fun userStatus() = call("getUserStatus").result()

    @Test
    fun initCreatesTheLibraryThatLaterCallsReach() {
        assertEquals(Host.Answer.Success(""), host.call(channel, "init", mapOf("isDebugMode" to false)))
        // Before any login the status CODE is 0.
        assertEquals(0, call("getLoginStatus").getInt("CODE"))
    }

    @Test
    fun setMainRequestParametersPointsTheLibraryAtTheServers() {
        host.call(channel, "init", mapOf("isDebugMode" to false))
        // With init alone and no request parameters, login fails with error code 4.
        assertEquals(4, call("login", mapOf("code" to "anna")).error().getInt("code"))
        host.call(channel, "setMainRequestParameters", mapOf("parameters" to parameters))
        // Once the parameters are set, the same login succeeds with CODE 1.
        assertEquals(1, call("login", mapOf("code" to "anna")).getInt("CODE"))
    }

    @Test
    fun getMainRequestParametersAnswersWhatWasSet() {
        init()
        val result = call("getMainRequestParameters").result()
        assertEquals("http://127.0.0.1:18082/", result.getString("baseUrl"))
        assertEquals("http://127.0.0.1:18082/token", result.getJSONObject("accessTokenRequestParameters").getString("tokenUrl"))
    }

    @Test
    fun setConsoleLoggingEnabledSendsTheLogToStandardOutput() {
        start()
        // Swaps System.out for a buffer to capture console output; the finally block puts the real
        // stream back even if a call throws.
        val out = ByteArrayOutputStream()
        val stdout = System.out
        System.setOut(PrintStream(out, true))
        try {
            assertEquals(Host.Answer.Success(""), host.call(channel, "setConsoleLoggingEnabled", mapOf("isDebugMode" to true)))
            // Session 999 makes the server reject the request, which logs a
            // ClientRequestException.
            call("getIdVerificationSessionInfo", mapOf("sessionId" to "999"))
            // Console logging is turned off again before the stream is restored.
            host.call(channel, "setConsoleLoggingEnabled", mapOf("isDebugMode" to false))
        } finally {
            System.setOut(stdout)
        }
        assertTrue(out.toString().contains("ERROR [Ktor] ClientRequestException"))
    }

    @Test
    fun getLogsFileAnswersTheLibrarysLogFileWithItsErrors() {
        start()
        // The same rejected session puts an error into the log file.
        call("getIdVerificationSessionInfo", mapOf("sessionId" to "999"))
        // getLogsFile answers a list of exactly one path, not the enveloped JSON, so it bypasses
        // call.
        val paths = (host.call(channel, "getLogsFile", null) as Host.Answer.Success).value as List<*>
        val file = File(paths.single() as String)
        assertEquals("BELTERIA_PERSONALIZATION.log", file.name)
        assertTrue(file.readText().contains("ClientRequestException"))
    }

    @Test
    fun loginExchangesTheCodeForTokens() {
        val login = start()
        assertEquals(1, login.getInt("CODE"))
        val tokens = login.result().getJSONObject("tokenResultParameters")
        assertEquals("Bearer", tokens.getString("token_type"))
        assertTrue(tokens.getString("access_token").isNotEmpty())
        // clientID echoes the client set in the request parameters.
        assertEquals("belteria-app", login.result().getString("clientID"))
    }

    @Test
    fun refreshTokenRenewsTheTokens() {
        val before = start().result().getJSONObject("tokenResultParameters")
        val after = call("refreshToken").result().getJSONObject("tokenResultParameters")
        // A refresh produces a new access token.
        assertNotEquals(before.getString("access_token"), after.getString("access_token"))
    }

    @Test
    fun getLoginStatusTellsLoggedInAndExpired() {
        val login = start()
        val status = call("getLoginStatus")
        assertEquals(1, status.getInt("CODE"))
        // The status RESULT is the same text as the login's RESULT.
        assertEquals(login.getString("RESULT"), status.getString("RESULT"))
        // Writing "0" as the expiry in the library's preferences, with commit() to write at once,
        // makes the next status CODE 2.
        RuntimeEnvironment.getApplication().getSharedPreferences("net.belteria.personalization", 0).edit()
            .putString("accessTokenExpiry", "0").commit()
        assertEquals(2, call("getLoginStatus").getInt("CODE"))
    }

    @Test
    fun anExpiredAccessTokenIsRenewedBeforeACall() {
        val login = start().result().getJSONObject("tokenResultParameters")
        RuntimeEnvironment.getApplication().getSharedPreferences("net.belteria.personalization", 0).edit()
            .putString("accessTokenExpiry", "0").commit()
        // With the token expired, getUserStatus still succeeds.
        assertFalse(userStatus().getBoolean("hasProfile"))
        val status = call("getLoginStatus")
        assertEquals(1, status.getInt("CODE"))
        // The status afterwards is CODE 1 with a new access token, so the token was renewed before
        // that call.
        assertNotEquals(login.getString("access_token"), status.result().getJSONObject("tokenResultParameters").getString("access_token"))
    }

    @Test
    fun logoutForgetsTheLogin() {
        start()
        // logout answers Success("") outside the envelope, so it is called directly.
        assertEquals(Host.Answer.Success(""), host.call(channel, "logout", null))
        // The status afterwards has no RESULT, and getUserStatus fails with error code 2.
        assertFalse(call("getLoginStatus").has("RESULT"))
        assertEquals(2, call("getUserStatus").error().getInt("code"))
    }

    @Test
    fun clearCacheAnswersAndTheLibraryGoesOn() {
        start()
        assertEquals(Host.Answer.Success(""), host.call(channel, "clearCache", null))
        // After clearCache the login still holds, with CODE 1.
        assertEquals(1, call("getLoginStatus").getInt("CODE"))
    }

    @Test
    fun getUserStatusAnswersTheAccountsState() {
        start()
        val status = userStatus()
        // A new account has a subjectId, no profile and is not deactivated.
        assertTrue(status.getString("subjectId").isNotEmpty())
        assertFalse(status.getBoolean("hasProfile"))
        assertFalse(status.getBoolean("isDeactivated"))
    }

    @Test
    fun createProfileRegistersOnceAndAnErrorBodyIn2xxIsAnError() {
        start()
        // The first createProfile answers RESULT 201 even with a null idToken.
        assertEquals(201, call("createProfile", mapOf("provider" to "belteria", "idToken" to null)).getInt("RESULT"))
        assertTrue(userStatus().getBoolean("hasProfile"))
        // The server answers 200 with {"Error":{...}}
        val error = call("createProfile", mapOf("provider" to "belteria")).error()
        // The second createProfile for the same account fails with code 409 and the
        // personalization tag.
        assertEquals(409, error.getInt("code"))
        assertEquals("net.belteria.personalization", error.getString("tag"))
    }

    @Test
    fun getUserProfileReadsTheProfile() {
        val code = "user-${UUID.randomUUID()}"
        start(code)
        call("createProfile", mapOf("provider" to "belteria", "idToken" to "id"))
        // The profile's userName is the code used at login.
        assertEquals(code, call("getUserProfile").result().getString("userName"))
    }

    @Test
    fun updateUserProfileStoresTheProfile() {
        start()
        call("createProfile", mapOf("provider" to "belteria", "idToken" to "id"))
        // The subjectId from the status is the userId that updateUserProfile expects.
        val id = userStatus().getString("subjectId")
        val update = call("updateUserProfile", mapOf("profileAsJson" to """{"firstName":"Eva","lastName":"Lind"}""", "userId" to id))
        assertFalse(update.has("ERROR"))
        val profile = call("getUserProfile").result()
        assertEquals("Eva", profile.getString("firstName"))
        // The stored profile's id equals that subjectId.
        assertEquals(id, profile.getString("id"))
    }

    @Test
    fun refreshProfileAnswersTheStatusOnceAProfileExists() {
        start()
        // Before a profile exists refreshProfile fails with 404; afterwards it answers RESULT 200.
        assertEquals(404, call("refreshProfile").error().getInt("code"))
        call("createProfile", mapOf("provider" to "belteria", "idToken" to "id"))
        assertEquals(200, call("refreshProfile").getInt("RESULT"))
    }

    @Test
    fun deleteUserProfileDeletesTheProfile() {
        val code = "user-${UUID.randomUUID()}"
        start(code)
        call("createProfile", mapOf("provider" to "belteria", "idToken" to "id"))
        // name is the login code and password is "secret".
        assertTrue(call("deleteUserProfile", mapOf("name" to code, "password" to "secret")).result().getBoolean("success"))
        assertFalse(userStatus().getBoolean("hasProfile"))
    }

    @Test
    fun deactivateUserProfileDeactivatesTheAccount() {
        start()
        val answer = call("deactivateUserProfile", mapOf("DeactivationDataAsJson" to """{"reason":"moving"}"""))
        assertTrue(answer.result().getBoolean("success"))
        // After deactivation the status reports isDeactivated.
        assertTrue(userStatus().getBoolean("isDeactivated"))
    }

    @Test
    fun changePasswordChecksTheOldOne() {
        start()
        val data = mapOf("changePasswordDataAsJson" to """{"oldPassword":"secret","newPassword":"new"}""")
        // The same data twice: the first change succeeds, and the second reports
        // invalidCredentials because the old password no longer matches.
        assertTrue(call("changePassword", data).result().getBoolean("succeeded"))
        assertTrue(call("changePassword", data).result().getBoolean("invalidCredentials"))
    }

    @Test
    fun changeSecurityQuestionAnswersNoErrorOnSuccess() {
        start()
        val answer = call("changeSecurityQuestion", mapOf(
            "changeSecurityQuestionParameterAsJson" to """{"question":"Pet?","answer":"Rex","password":"secret"}""",
            "userPropertyId" to "q1"))
        // On success the inner object is empty, with no CODE, RESULT or ERROR.
        assertEquals("{}", answer.toString())
    }

    @Test
    fun changeUserNameChangesTheName() {
        start()
        val name = "user-${UUID.randomUUID()}"
        val answer = call("changeUserName", mapOf("changeUserNameDataAsJson" to """{"userName":"$name","password":"secret"}"""))
        assertTrue(answer.result().getBoolean("succeeded"))
    }

    @Test
    fun confirmMarketingIsStored() {
        start()
        assertTrue(call("confirmMarketing", mapOf("MarketingDataAsJson" to """{"accepted":true}""")).result().getBoolean("success"))
        assertTrue(userStatus().getBoolean("marketingConfirmed"))
    }

    @Test
    fun createIdVerificationSessionOpensASession() {
        start()
        val session = call("createIdVerificationSession", mapOf("documentType" to "2")).result()
        // The session URL ends with /idv/ followed by the session's id.
        assertTrue(session.getString("sessionUrl").endsWith("/idv/${session.getString("id")}"))
    }

    @Test
    fun getIdVerificationSessionInfoAnswersOneOrAllAndANon2xxIsAnError() {
        start()
        val id = call("createIdVerificationSession", mapOf("documentType" to "1")).result().getString("id")
        val info = call("getIdVerificationSessionInfo", mapOf("sessionId" to id)).result()
        // documentType "1" comes back as "Passport", and the string id equals the numeric id in
        // the info.
        assertEquals("Passport", info.getString("documentType"))
        assertEquals(id.toLong(), info.getLong("id"))
        // An empty sessionId answers an array of all the account's sessions, here one because the
        // account is new.
        val all = JSONArray(call("getIdVerificationSessionInfo", mapOf("sessionId" to "")).getString("RESULT"))
        assertEquals(1, all.length())
        // HTTP 404
        val error = call("getIdVerificationSessionInfo", mapOf("sessionId" to "999")).error()
        assertEquals(404, error.getInt("code"))
        // A non-2xx answer carries the common tag, while an error body in a 200 answer carries the
        // personalization tag.
        assertEquals("net.belteria.common", error.getString("tag"))
    }
}
