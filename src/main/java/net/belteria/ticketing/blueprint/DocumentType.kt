/*
 * Models a document type record for kotlinx.serialization with two optional strings and a required
 * Type, whose companion serializer writes the enum name as a plain string and reads it back
 * case-insensitively.
 */
package net.belteria.ticketing.blueprint

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

@Serializable
data class DocumentType(
    @SerialName("FederatedActivation")
    val federatedActivation: String? = null,
    @SerialName("Type")
    val type: Type,
    @SerialName("AnnotationValue")
    val annotationValue: String? = null
) {
    @Serializable(with = Type.Companion::class)
    enum class Type {
        Unknown,
        Student,
        Trainee,
        Volunteer,
        Social,
        Job,
        ;

        companion object : KSerializer<Type> {
            override val descriptor: SerialDescriptor
                get() = String.serializer().descriptor

            override fun deserialize(decoder: Decoder): Type {
                val v = decoder.decodeString()
                // Matching ignores case, so "student" decodes to Student; any unmatched value
                // falls back to Unknown rather than failing.
                return Type.entries.firstOrNull { it.name.equals(v, ignoreCase = true) } ?: Unknown
            }

            override fun serialize(encoder: Encoder, value: Type) {
                // Writes the declared name, so a lowercase input re-encodes as "Student".
                encoder.encodeString(value.name)
            }
        }
    }
}
