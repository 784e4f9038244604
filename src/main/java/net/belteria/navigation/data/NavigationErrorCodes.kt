/*
 * Enumerates navigation error codes, each entry carrying its integer value.
 */
package net.belteria.navigation.data

enum class NavigationErrorCodes (val code: Int) {
    InternalError(1);

    companion object {
        fun fromInt(code: Int): NavigationErrorCodes {
            NavigationErrorCodes.values().forEach {
                if (code == it.code) return it
            }
            // Unknown codes map to InternalError instead of throwing or returning null.
            return InternalError
        }
    }
}
