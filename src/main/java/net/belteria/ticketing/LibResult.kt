package net.belteria.ticketing

import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.serializer
import net.belteria.ticketing.error.TicketingError
import net.belteria.ticketing.error.TicketingErrorCodes

/**
 * A wrapper that can hold a value and/or an error and encodes/decodes it accordingly
 */
@Serializable
class LibResult<T> private constructor(
    val value: T?,
    val error: TicketingError?,
) {
    val isSuccessful: Boolean
        get() = error == null

    val isError: Boolean
        get() = error != null

    /**
     * Set only by success and both; toJson reads it only when value is non-null, so error and
     * neutral results never touch it.
     */
    @Transient
    internal lateinit var valueSerializer: KSerializer<T>

    /** A result with the value and/or error given; [valueSerializer] is needed to encode a value. */
    constructor(value: T? = null, error: TicketingError? = null, valueSerializer: KSerializer<T>? = null) : this(value, error) {
        valueSerializer?.let { this.valueSerializer = it }
    }

    fun setValueSerializer(serializer: KSerializer<T>) {
        valueSerializer = serializer
    }

    fun toJson(): String {
        return buildJsonObject {
            // A null value writes no "value" key at all, so a neutral result encodes as an empty
            // object.
            value?.let {
                put("value", jsonTicketingParserEncodingDefaults.encodeToJsonElement(valueSerializer, it))
            }
            error?.let {
                put(
                    "error", jsonTicketingParserEncodingDefaults.encodeToJsonElement(
                        TicketingError.serializer(),
                        it
                    )
                )
            }
        }.toString()
    }

    // The inline factories reach the private constructor through its synthetic accessor.
    @Suppress("NON_PUBLIC_CALL_FROM_PUBLIC_INLINE", "PRIVATE_CLASS_MEMBER_FROM_INLINE")
    companion object {

        /**
         * Constructs a LibResult that holds a value, but no error.
         * Adapts the serializer of the value to encode it properly to JSON.
         */
        inline fun <reified T> success(value: T?): LibResult<T> =
            LibResult<T>(value, null).apply {
                valueSerializer = serializer<T>()
            }

        /**
         * No serializer is captured; toJson is still valid since value is null.
         */
        inline fun <reified T> error(error: TicketingError) = LibResult<T>(null, error)
        fun <T> error(
            error: TicketingErrorCodes,
            message: String = ""
        ): LibResult<T> =
            LibResult(null, TicketingError(error.code, message))

        /**
         * Both the value and error keys are written, and isSuccessful reports false.
         */
        inline fun <reified T> both(value: T, error: TicketingError) =
            LibResult(value, error).apply {
                valueSerializer = serializer<T>()
            }

        /** A result holding only the value, encoded with its serializer. */
        inline fun <reified T> withValue(value: T): LibResult<T> = success(value)

        /** A result holding only the error. */
        fun <T> fromError(error: TicketingError): LibResult<T> = LibResult(null, error)

        /** A result holding only the error of [error]'s code and message. */
        fun <T> fromError(error: TicketingErrorCodes, message: String = error.msg): LibResult<T> =
            LibResult(null, TicketingError(error.code, message))

        /**
         * Neither field is set, so isSuccessful is true and isError is false.
         */
        inline fun <reified T> neutral(): LibResult<T> = LibResult(null, null)
    }
}
