/*
 * A serializable pair of key and value strings, visible only within its module.
 */
package net.belteria.payment.http

import kotlinx.serialization.Serializable

@Serializable
internal data class CommonOption(val key: String, val value: String)
