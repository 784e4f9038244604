package net.belteria.navigation.data

import kotlinx.serialization.Serializable
import net.belteria.common.error.BelteriaError
import net.belteria.common.util.jsonCommonParser

/**
 * Serialized with its tag, which defaults to "net.belteria.navigation" unless another tag is passed.
 */
@Serializable
class NavigationError(override val code: Int, override val message: String, override val tag: String = "net.belteria.navigation") :
    BelteriaError() {

    override fun toJson(): String {
        return jsonCommonParser.encodeToString(serializer(), this)
    }

}
