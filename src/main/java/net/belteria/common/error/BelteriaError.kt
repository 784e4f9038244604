package net.belteria.common.error

/** An error that a library hands to the app: a code, a message and the tag of the library that gave it. */
abstract class BelteriaError {
    abstract val code: Int
    abstract val message: String
    abstract val tag: String

    /**
     * The JSON form of the error, as handed to the app.
     */
    abstract fun toJson(): String
}
