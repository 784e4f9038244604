/*
 * Defines a payment client contract made of three parts: a configuration read from JSON, a Result
 * wrapper that carries a value or an error and writes itself back to JSON, and a mutable token. It
 * also declares three suspend calls, and each turns an API request into a Result of its matching
 * response.
 */
package net.belteria.payment

import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.encodeToJsonElement
import net.belteria.payment.api.API

interface PaymentManager {

    @Serializable
    data class Configuration(
        val baseUrl: String,
        val enableLogging: Boolean = false,
        val enableCaching: Boolean = true,
        val useMockBackend: Boolean = false
    ) {

        companion object {
            /**
             * Keys missing from the input take the constructor defaults above.
             */
            fun fromJson(str: String): Configuration {
                return json.decodeFromString(str)
            }
        }
    }

    @Serializable
    class Result<T>(
        val value: T?,
        val error: Error?,
    ) {
        // Serializer for the payload, needed to encode it in toJson
        internal lateinit var valueSerializer: KSerializer<T>;

        /**
         * Only error decides success, so Result(null, null) counts as successful.
         */
        val isSuccessful get() = this.error == null;
        val isError get() = this.error != null;

        companion object {
            fun <T> success(value: T) = Result<T>(value, null);
            fun <T> error(error: Error) = Result<T>(null, error);
        }

        /**
         * Null fields are omitted, so a success with a null value encodes as {}.
         */
        fun toJson(): String = buildJsonObject {
            if (this@Result.value != null)
                put("value", json.encodeToJsonElement(valueSerializer, this@Result.value));
            if (this@Result.error != null)
                put("error", json.encodeToJsonElement(this@Result.error));
        }.toString();
    }

    var token: String;

    suspend fun getPaymentInfo(data: API.CustomerPaymentInfo.Request): Result<API.CustomerPaymentInfo.Response>;
    suspend fun getTokenizeUrl(data: API.CustomerTokenize.Request): Result<API.CustomerTokenize.Response>;
    suspend fun favourPaymentMethod(data: API.FavourPaymentMethod.Request): Result<API.FavourPaymentMethod.Response>;
}
