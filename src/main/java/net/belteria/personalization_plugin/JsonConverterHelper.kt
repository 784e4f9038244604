/*
 * Turns the outcomes of personalization operations into JSON text. Each converter fills an
 * org.json object with whichever parts are non-null: a kotlinx-serialized result under RESULT, the
 * error's own JSON under ERROR, and sometimes an integer under CODE. That object's text is then
 * wrapped as a string under a "data" key. A reader therefore parses twice: once for the outer
 * object, once for its "data" string, and once more for a RESULT string. The converters share no
 * state, so they can be called in any order.
 */
package net.belteria.personalization_plugin

import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import net.belteria.common.error.BelteriaError
import net.belteria.personalization.data.ChangePasswordDataResult
import net.belteria.personalization.data.ChangeUserNameResult
import net.belteria.personalization.data.CreateSessionResult
import net.belteria.personalization.data.DeleteUserProfileResponse
import net.belteria.personalization.data.IdVerificationSessionInfo
import net.belteria.personalization.data.LoginParameters
import net.belteria.personalization.data.MainRequestParameters
import net.belteria.personalization.data.UserProfile
import net.belteria.personalization.data.UserStatus
import net.belteria.personalization.data.customer.deactivate.response.DeactivationResult
import net.belteria.personalization.data.customer.marketing.response.MarketingResult
import org.json.JSONObject

/**
 * Holds only the companion object; no instance is ever needed to call the converters.
 */
internal class JsonConverterHelper {

  internal companion object {
    /**
     * These key names are shared by the converters below, so any code reading the output must
     * match their spelling and case exactly.
     */
    const val RESULT = "RESULT"
    const val ERROR = "ERROR"
    const val CODE = "CODE"

    /**
     * When both arguments are null, nothing is put and the output is {"data":"{}"}; when both are
     * set, RESULT and ERROR appear side by side.
     */
    fun convertTokenRefreshmentResultToJson(
      parameters: LoginParameters?,
      error: BelteriaError?
    ): String {
      return JSONObject().apply {
        parameters?.let {
          // encodeToString yields text, so RESULT holds a JSON string value rather than a nested
          // object, and JSONObject escapes its quotes.
          put(RESULT, Json.encodeToString(it))
        }
        error?.let {
          // Whatever toJson returns is stored under ERROR without further encoding.
          put(ERROR, it.toJson())
        }
      }.toString().addTypeToJson()
    }

    /**
     * Each of the three keys is added independently, so a login can report a result, a code and an
     * error together, or none of them.
     */
    fun convertLoginResultToJson(
      parameters: LoginParameters?,
      code: Int?,
      error: BelteriaError?
    ): String {
      return JSONObject().apply {
        parameters?.let {
          put(RESULT, Json.encodeToString(it))
        }
        code?.let {
          put(CODE, it)
        }
        error?.let {
          put(ERROR, it.toJson())
        }
      }.toString().addTypeToJson()
    }

    /**
     * code is non-nullable, so CODE is always present here, unlike in convertLoginResultToJson,
     * where it may be missing.
     */
    fun convertLoginStatusToJson(
      parameters: LoginParameters?,
      code: Int
    ): String {
      return JSONObject().apply {
        put(CODE, code)
        parameters?.let {
          put(RESULT, Json.encodeToString(it))
        }
      }.toString().addTypeToJson()
    }

    fun convertUserProfileResultToJson(
      userProfile: UserProfile?,
      error: BelteriaError?
    ): String {
      return JSONObject().apply {
        userProfile?.let {
          put(RESULT, Json.encodeToString(it))
        }
        error?.let {
          put(ERROR, it.toJson())
        }
      }.toString().addTypeToJson()
    }

    fun convertUserStatusResultToJson(userStatus: UserStatus?, error: BelteriaError?): String {
      return JSONObject().apply {
        userStatus?.let {
          put(RESULT, Json.encodeToString(it))
        }
        error?.let {
          put(ERROR, it.toJson())
        }
      }.toString().addTypeToJson()
    }

    fun convertDeleteUserProfileResultToJson(
      userProfileResponse: DeleteUserProfileResponse?,
      error: BelteriaError?
    ): String {
      return JSONObject().apply {
        userProfileResponse?.let {
          put(RESULT, Json.encodeToString(it))
        }
        error?.let {
          put(ERROR, it.toJson())
        }
      }.toString().addTypeToJson()
    }

    fun convertChangePasswordResultToJson(
      changePasswordResult: ChangePasswordDataResult?,
      error: BelteriaError?
    ): String {
      return JSONObject().apply {
        changePasswordResult?.let {
          put(RESULT, Json.encodeToString(it))
        }
        error?.let {
          put(ERROR, it.toJson())
        }
      }.toString().addTypeToJson()
    }

    fun convertChangeUserNameResultToJson(
      changeUserNameResult: ChangeUserNameResult?,
      error: BelteriaError?
    ): String {
      return JSONObject().apply {
        changeUserNameResult?.let {
          put(RESULT, Json.encodeToString(it))
        }
        error?.let {
          put(ERROR, it.toJson())
        }
      }.toString().addTypeToJson()
    }

    /**
     * A null error gives the same empty wrapped object, {"data":"{}"}.
     */
    fun convertErrorResultToJson(error: BelteriaError?): String {
      return JSONObject().apply {
        error?.let {
          put(ERROR, it.toJson())
        }
      }.toString().addTypeToJson()
    }

    fun convertDeactivationResultToJson(
      deactivationResult: DeactivationResult?,
      error: BelteriaError?
    ): String {
      return JSONObject().apply {
        deactivationResult?.let {
          put(RESULT, Json.encodeToString(it))
        }
        error?.let {
          put(ERROR, it.toJson())
        }
      }.toString().addTypeToJson()
    }

    /**
     * The Int is put directly, so RESULT is a JSON number here rather than an encoded string: 5
     * becomes "RESULT":5.
     */
    fun convertCreateProfileResultToJson(
      createProfileResult: Int?,
      error: BelteriaError?
    ): String {
      return JSONObject().apply {
        createProfileResult?.let {
          put(RESULT, it)
        }
        error?.let {
          put(ERROR, it.toJson())
        }
      }.toString().addTypeToJson()
    }

    /**
     * There is no error parameter, so the output carries RESULT or nothing at all.
     */
    fun convertMainRequestParamsToJson(parameters: MainRequestParameters?): String {
      return JSONObject().apply {
        parameters?.let {
          put(RESULT, Json.encodeToString(it))
        }
      }.toString().addTypeToJson()
    }

    fun convertMarketingResultToJson(
      marketingResult: MarketingResult?,
      error: BelteriaError?
    ): String {
      return JSONObject().apply {
        marketingResult?.let {
          put(RESULT, Json.encodeToString(it))
        }
        error?.let {
          put(ERROR, it.toJson())
        }
      }.toString().addTypeToJson()
    }

    fun convertCreateIdVerificationSessionResultToJson(
      result: CreateSessionResult?,
      error: BelteriaError?
    ): String {
      return JSONObject().apply {
        result?.let {
          put(RESULT, Json.encodeToString(it))
        }
        error?.let {
          put(ERROR, it.toJson())
        }
      }.toString().addTypeToJson()
    }

    fun convertIdVerificationSessionInfoResultToJson(
      result: IdVerificationSessionInfo?,
      error: BelteriaError?
    ): String {
      return JSONObject().apply {
        result?.let {
          put(RESULT, Json.encodeToString(it))
        }
        error?.let {
          put(ERROR, it.toJson())
        }
      }.toString().addTypeToJson()
    }

    fun convertIdVerificationSessionInfosResultToJson(
      result: List<IdVerificationSessionInfo>?,
      error: BelteriaError?
    ): String {
      return JSONObject().apply {
        result?.let {
          // A list is encoded as JSON array text, so an empty list still yields RESULT as "[]",
          // while null omits the key.
          put(RESULT, Json.encodeToString(it))
        }
        error?.let {
          put(ERROR, it.toJson())
        }
      }.toString().addTypeToJson()
    }

    // Wraps the serialized JSON string under the "data" key.
    private fun String.addTypeToJson(): String {
      return JSONObject().apply {
        // this@addTypeToJson names the receiver string, not the JSONObject that apply is building.
        // The inner JSON is therefore stored as an escaped string: {"RESULT":"x"} becomes
        // {"data":"{\"RESULT\":\"x\"}"}.
        put("data", this@addTypeToJson)
      }.toString()
    }
  }
}
