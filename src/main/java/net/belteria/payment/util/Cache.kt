/*
 * Wraps a shared key-value store with debug logging and null handling: storing null under a key
 * removes that key instead. An optional Duration is handed down as whole seconds. Prefixes give
 * key namespaces that removeAll can clear together, and TTL holds lifetimes in seconds.
 */
package net.belteria.payment.util

import kotlin.time.Duration

import net.belteria.common.logger.Logging

object Cache {
	object Prefixes {
		const val activeRentals = "ActiveRentals;"
		const val customerPaymentInfo = "CustomerPaymentInfo;"
		const val userRentalProviders = "UserRentalProviders;"
	}

	object TTL {
		/**
		 * In seconds, 365 days is 31,536,000.
		 */
		const val forever = 365 * 24 * 60 * 60
		const val tenMinutes = 10 * 60
	}

	val logger = Logging.logger("Cache")

	inline fun <reified T> get(key: String): T? = cache.get<T>(key).also {
		logger.debug { "get($key) = ${if (it != null) "found" else "not found"}" }
	}

	inline fun <reified T> getAll(key: String): List<T> = cache.getAll<T>(key)

	fun set(key: String, value: Any?) {
		if (value != null) {
			cache.put(key, value)
		} else {
			cache.remove(key)
		}
	}

	fun put(key: String, value: Any?) {
		if (value != null) {
			cache.put(key, value)
		} else {
			cache.remove(key)
		}
	}

	fun put(key: String, value: Any?, timeToLive: Duration) {
		if (value != null) {
			// The Duration is truncated to whole seconds, so 1.5 minutes becomes 90.
			cache.put(key, value, timeToLive.inWholeSeconds.toInt())
		} else {
			cache.remove(key)
		}
	}

	fun remove(key: String) {
		logger.debug { "remove($key)" }
		cache.remove(key)
	}

	fun removeAll(prefix: String) {
		logger.debug { "removeAll($prefix)" }
		cache.removeAll(prefix)
	}

	fun clear() {
		logger.debug { "clear()" }
		cache.clear()
	}
}
