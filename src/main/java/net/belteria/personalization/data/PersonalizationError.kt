/*
 * An error of the personalization layer that writes itself as JSON with the common parser, and is
 * tagged with its package name unless given another tag.
 */
package net.belteria.personalization.data

import kotlinx.serialization.Serializable
import net.belteria.common.error.BelteriaError
import net.belteria.common.util.jsonCommonParser

@Serializable
class PersonalizationError(override val code: Int, override val message: String, override val tag: String = "net.belteria.personalization") :
    BelteriaError() {

    override fun toJson(): String {
        return jsonCommonParser.encodeToString(serializer(), this)
    }

}
