/*
 * Enumerates status values that are serialized as their ordinal integers by the companion
 * StatusSerializer, which the class annotation selects. An unknown integer decodes to Undefined.
 */
package net.belteria.payment.http

import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

@Serializable(with = Status.StatusSerializer::class)
enum class Status {
  /**
   * Ordinal 0, which deserialize returns for any unmatched integer such as -1 or 7.
   */
  Undefined,
  New,
  Active,
  Blocked,
  Disabled,
  Updated,
  Deleted;

  companion object StatusSerializer : KSerializer<Status> {

    /**
     * Throws NoSuchElementException for an unknown index, unlike deserialize, which falls back to
     * Undefined.
     */
    fun fromInt(value: Int) = entries.first { it.ordinal == value }

    override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor("Status", PrimitiveKind.INT)

    override fun deserialize(decoder: Decoder): Status {
      val intValue = Int.serializer().deserialize(decoder)
      return entries.firstOrNull { it.ordinal == intValue } ?: Undefined
    }

    /**
     * Encodes Deleted as 6. Both directions rely on ordinals, so the order of the entries must
     * stay stable.
     */
    override fun serialize(encoder: Encoder, value: Status) = Int.serializer().serialize(encoder, value.ordinal)
  }
}
