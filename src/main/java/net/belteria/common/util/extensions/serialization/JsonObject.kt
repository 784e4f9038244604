/*
 * Wraps a map of elements as a JsonObject with its keys and values.
 */
package net.belteria.common.util.extensions.serialization

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

fun Map<String, JsonElement>.toJsonObject() = JsonObject(this)
