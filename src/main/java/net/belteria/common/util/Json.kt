package net.belteria.common.util

import kotlinx.serialization.json.Json

/** Reads JSON that carries keys the models don't know. */
val jsonNonstrict = Json {
    ignoreUnknownKeys = true
    // Lenient also accepts unquoted keys and strings.
    isLenient = true
}

/** As [jsonNonstrict], and writes default values too (error tags, for example). */
val jsonCommonParser = Json {
    ignoreUnknownKeys = true
    isLenient = true
    encodeDefaults = true
}
