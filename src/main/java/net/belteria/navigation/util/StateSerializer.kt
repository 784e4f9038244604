/*
 * Stores a State as its enum ordinal, an int, and decodes it by indexing State.entries with that
 * int.
 */
package net.belteria.navigation.util

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import net.belteria.navigation.State

object StateSerializer : KSerializer<State> {
    override val descriptor: SerialDescriptor
        get() = PrimitiveSerialDescriptor(serialName = "State", PrimitiveKind.INT)

    /**
     * An int outside the entries range throws an index exception, and reordering State's entries
     * changes what stored numbers mean.
     */
    override fun deserialize(decoder: Decoder): State = State.entries[decoder.decodeInt()]

    override fun serialize(encoder: Encoder, value: State) {
        encoder.encodeInt(value.ordinal)
    }
}
