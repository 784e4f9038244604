/*
 * Holds the one shared store that Cache's methods reach, built with the ten-minute TTL value.
 */
@file:JvmName("CacheKt")

package net.belteria.payment.util

val cache = net.belteria.common.util.Cache(Cache.TTL.tenMinutes)
