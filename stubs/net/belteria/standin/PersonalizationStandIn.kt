// Stands in for the personalization backend of the personalization library (port 18082): the
// sign-in server's OAuth 2.0 token endpoint (`/token`, a plain stand-in: any code signs in, tokens
// are random and opaque) and the profile and customer calls under the base URL, which need a valid
// bearer (401 otherwise). Accounts start from stubs/data/personalization.json; what the calls write
// (profile, status, credentials, ID verification sessions) is kept in memory and read back, but
// for the security questions, which no endpoint reads.
package net.belteria.standin

import com.sun.net.httpserver.HttpExchange
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import java.io.File
import java.net.URLDecoder
import java.time.Instant
import java.util.UUID

class PersonalizationStandIn(port: Int = 18082, dataFile: String = "stubs/data/personalization.json") : StandInServer(port) {
    private class Account(val subjectId: String, var userName: String, var password: String, var profile: JsonObject?) {
        var deactivated = false
        var marketingConfirmed = false
        val securityQuestions = mutableMapOf<String, JsonObject>()
    }

    private class Token(val account: Account, val expires: Long)

    private val data = Json.parseToJsonElement(File(dataFile).readText()).jsonObject
    private val accessTokenLifetime = data["accessTokenLifetime"]!!.jsonPrimitive.int
    private val documentTypes = data["documentTypes"]!!.jsonArray.map { it.jsonPrimitive.content }
    private val accounts = data["accounts"]!!.jsonArray.map {
        val account = it.jsonObject
        Account(account.string("subjectId")!!, account.string("userName")!!, account.string("password")!!, account["profile"] as? JsonObject)
    }.toMutableList()
    private val accessTokens = mutableMapOf<String, Token>()
    private val refreshTokens = mutableMapOf<String, Account>()
    private val sessions = mutableListOf<Pair<Account, JsonObject>>()

    @Synchronized
    override fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path.trim('/').split('/')
        if (path == listOf("token")) return token(exchange)
        val bearer = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        val token = accessTokens[bearer]?.takeIf { it.expires > System.currentTimeMillis() }
            ?: return exchange.answer(401, """{"message":"unknown or expired token"}""")
        val account = token.account
        val body = exchange.body().takeIf { it.isNotBlank() }
        val json = body?.takeIf { exchange.requestHeaders.getFirst("Content-Type").orEmpty().contains("json") }
            ?.let { Json.parseToJsonElement(it).jsonObject }
        when ("${exchange.requestMethod} ${path.take(2).joinToString("/")}") {
            "GET Profile/UserStatus" -> exchange.answer(200, buildJsonObject {
                put("SubjectId", account.subjectId)
                put("HasProfile", account.profile != null)
                put("IsDeactivated", account.deactivated)
                put("MarketingConfirmed", account.marketingConfirmed)
            })
            "GET Profile/UserProfile" -> account.profile?.let { exchange.answer(200, it) } ?: exchange.error(404, "no profile")
            "PUT Profile/UpdateUserProfile" ->
                if (path.getOrNull(2) != account.subjectId) exchange.error(403, "not this user's profile")
                else {
                    account.profile = JsonObject(json!! + ("Id" to JsonPrimitive(account.subjectId)))
                    exchange.answer(200, "")
                }
            "POST Profile/CreateUserProfile" ->
                if (account.profile != null) exchange.error(409, "profile exists")
                else {
                    val form = form(body.orEmpty())
                    if (form["Provider"].isNullOrEmpty()) return exchange.error(400, "no provider")
                    account.profile = buildJsonObject { put("Id", account.subjectId); put("UserName", account.userName) }
                    exchange.answer(201, "")
                }
            "POST Profile/RefreshProfile" -> if (account.profile == null) exchange.error(404, "no profile") else exchange.answer(200, "")
            "POST Profile/ChangePassword" -> exchange.answer(200,
                if (json.string("OldPassword") != account.password) buildJsonObject { put("InvalidCredentials", true); put("Succeeded", false) }
                else {
                    account.password = json.string("NewPassword")!!
                    buildJsonObject { put("Succeeded", true) }
                })
            "PUT Profile/ChangeSecurityQuestion" ->
                if (json.string("Password").let { it != null && it != account.password }) exchange.error(401, "wrong password")
                else {
                    account.securityQuestions[path[2]] = json!!
                    exchange.answer(200, "")
                }
            "POST Profile/ChangeUserName" -> {
                val name = json.string("UserName").orEmpty()
                val wrongPassword = json.string("Password") != account.password
                val invalid = name.isBlank()
                val existing = accounts.any { it !== account && it.userName == name }
                val succeeded = !wrongPassword && !invalid && !existing
                if (succeeded) account.userName = name
                exchange.answer(200, buildJsonObject {
                    put("AuthenticationFailed", false)
                    put("HasInvalidUsername", invalid)
                    put("HasExistingName", existing)
                    put("HasExistingEmailAddress", false)
                    put("InvalidCredentials", wrongPassword)
                    put("Succeeded", succeeded)
                    put("SubjectId", account.subjectId)
                })
            }
            "POST Profile/DeleteUserProfile" ->
                if (json.string("Name") != account.userName || json.string("Password") != account.password) exchange.error(401, "wrong name or password")
                else {
                    account.profile = null
                    exchange.answer(200, """{"Success":true}""")
                }
            "POST Profile/CreateIdVerificationSession" -> {
                val type = documentTypes.getOrNull(json!!["DocumentType"]!!.jsonPrimitive.int)
                    ?: return exchange.error(400, "unknown document type")
                val id = sessions.size + 1L
                sessions += account to buildJsonObject {
                    put("Id", id)
                    put("SessionStatus", "Created")
                    put("DocumentType", type)
                    put("SubmittedDocumentType", JsonNull)
                    put("LastModified", Instant.now().toString())
                }
                exchange.answer(200, buildJsonObject { put("Id", id.toString()); put("SessionUrl", "$baseUrl/idv/$id") })
            }
            "GET Profile/IdVerificationSessionInfo" ->
                sessions.firstOrNull { it.first === account && it.second["Id"].toString() == path.getOrNull(2) }
                    ?.let { exchange.answer(200, it.second) } ?: exchange.answer(404, "")
            "GET Profile/IdVerificationSessionInfos" -> exchange.answer(200, JsonArray(sessions.filter { it.first === account }.map { it.second }))
            "POST Customer/Deactivate" -> {
                account.deactivated = true
                exchange.answer(200, """{"Success":true}""")
            }
            "POST Customer/ConfirmMarketing" -> {
                account.marketingConfirmed = json!!["Accepted"]!!.jsonPrimitive.booleanOrNull!!
                exchange.answer(200, """{"Success":true}""")
            }
            else -> exchange.answer(404, "")
        }
    }

    /** The token endpoint: an authorization code (naming an account, or making a new one) or a refresh token for new tokens. */
    private fun token(exchange: HttpExchange) {
        val form = form(exchange.body())
        // Any non-empty client_id is accepted, and no client secret or other client authentication
        // is checked. OAuth 2.0, by contrast, authenticates confidential clients at the token
        // endpoint.
        if (form["client_id"].isNullOrEmpty()) return exchange.answer(401, """{"error":"invalid_client"}""")
        // The authorization code is only matched as a user name, so the same code works again and
        // again, and no redirect_uri or PKCE code_verifier is checked. OAuth 2.0 makes a code
        // single-use and denies a reused one. A missing or unknown grant_type is answered with
        // invalid_grant, where the standard answers unsupported_grant_type or invalid_request.
        val account = when (form["grant_type"]) {
            "refresh_token" -> refreshTokens.remove(form["refresh_token"])
            "authorization_code" -> form["code"]?.takeIf { it.isNotEmpty() }?.let { code ->
                accounts.firstOrNull { it.userName == code }
                    ?: Account(UUID.randomUUID().toString(), code, data.string("newAccountPassword")!!, null).also { accounts += it }
            }
            else -> null
        } ?: return exchange.answer(400, """{"error":"invalid_grant"}""")
        val access = UUID.randomUUID().toString()
        val refresh = UUID.randomUUID().toString()
        accessTokens[access] = Token(account, System.currentTimeMillis() + accessTokenLifetime * 1000L)
        refreshTokens[refresh] = account
        exchange.answer(200, buildJsonObject {
            put("access_token", access)
            put("token_type", "Bearer")
            put("expires_in", accessTokenLifetime)
            put("refresh_token", refresh)
            put("id_token", UUID.randomUUID().toString())
        })
    }

    private fun form(body: String) = body.split('&').filter { it.contains('=') }.associate {
        val (key, value) = it.split('=', limit = 2)
        URLDecoder.decode(key, "UTF-8") to URLDecoder.decode(value, "UTF-8")
    }

    private fun JsonObject?.string(key: String) = (this?.get(key) as? JsonPrimitive)?.contentOrNull

    private fun HttpExchange.answer(status: Int, json: JsonElement) = answer(status, json.toString())

    /** The backend's error payload, in a 200 answer. */
    private fun HttpExchange.error(messageId: Int, message: String) =
        answer(200, buildJsonObject { put("Error", buildJsonObject { put("MessageId", messageId); put("Message", message) }) })
}
