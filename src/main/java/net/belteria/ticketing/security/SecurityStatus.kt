/*
 * Records whether the app is locked and, if so, why, in a form that kotlinx.serialization can
 * write as JSON. toJson encodes the instance with the default Json format. The nested Reason enum
 * has a companion serializer that writes each constant as its name string and reads it back.
 * unlocked is the shared not-locked value, which has no reason.
 */
package net.belteria.ticketing.security

import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.StringFormat
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.Json

@Serializable
data class SecurityStatus(
        val isLocked: Boolean,
        val reason: Reason?
) {

    fun toJson(): String {
        val json: StringFormat = Json
        return json.encodeToString(serializer(), this)
    }

    enum class Reason { DateTimeTamper;
        @Suppress("unused")
        companion object : KSerializer<Reason> {
            override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor("SecurityStatus.Reason", PrimitiveKind.STRING)
            /**
             * Looks up the constant whose name exactly equals the decoded string, and throws
             * NoSuchElementException when no name matches.
             */
            override fun deserialize(decoder: Decoder): Reason = decoder.decodeString().let { r -> Reason.values().first { it.name == r } }

            override fun serialize(encoder: Encoder, value: Reason) = encoder.encodeString(value.name)
        }
    }

    companion object {
        val unlocked = SecurityStatus(isLocked = false, reason = null)
    }

}
