package net.belteria.ticketing

/** This collection or map, or [defaultValue]'s when it is null or empty. */
inline fun <R, C : R> C?.ifNullOrEmpty(defaultValue: () -> R): R =
    if (this == null || (this is Collection<*> && isEmpty()) || (this is Map<*, *> && isEmpty())) defaultValue() else this
