package net.belteria.common.logger

/**
 * Levels from the most to the least verbose; a message passes when its level is at least the
 * configured one.
 */
enum class LoggingLevel {
    /**
     * Comparisons use declaration order, so a new level must be inserted in its place.
     */
    TRACE, DEBUG, INFO, WARN, ERROR
}
