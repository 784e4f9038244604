package net.belteria.cibo

import kotlinx.serialization.json.Json

/** The JSON of the library's own types (toJson/fromJson); keys it does not know are ignored. */
val json = Json { ignoreUnknownKeys = true }
