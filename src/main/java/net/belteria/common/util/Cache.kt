package net.belteria.common.util

import java.util.concurrent.ConcurrentHashMap

/** Objects in memory by key, each until its time to live (seconds) has passed. */
class Cache(private val defaultTimeToLive: Int) {
    private class Entry(val value: Any, val expires: Long)

    private val entries = ConcurrentHashMap<String, Entry>()

    @Suppress("UNCHECKED_CAST")
    fun <T> get(key: String): T? {
        val entry = entries[key] ?: return null
        /**
         * An expired entry is dropped on read. The two-argument remove keeps a newer value put
         * under the same key in the meantime.
         */
        if (entry.expires <= System.currentTimeMillis()) {
            entries.remove(key, entry)
            return null
        }
        return entry.value as T
    }

    /** The live values whose keys start with [prefix]. */
    fun <T> getAll(prefix: String): List<T> =
        entries.keys.filter { it.startsWith(prefix) }.sorted().mapNotNull { get<T>(it) }

    fun put(key: String, value: Any, timeToLive: Int = defaultTimeToLive) {
        // Example: timeToLive 60 expires 60 000 ms after now, and 0 or less expires at once.
        entries[key] = Entry(value, System.currentTimeMillis() + timeToLive * 1000L)
    }

    fun remove(key: String) {
        entries.remove(key)
    }

    fun removeAll(prefix: String) {
        entries.keys.removeIf { it.startsWith(prefix) }
    }

    fun clear() = entries.clear()
}
