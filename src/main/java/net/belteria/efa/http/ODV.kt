package net.belteria.efa.http

/**
 * A point of a request (origin, via or destination) as the journey planner is asked for it: its
 * type and its id.
 */
interface ODV {
    fun queryType(): String

    fun queryId(): String
}
