package net.belteria.personalization.util

import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.json.Json

/**
 * Reads the app's JSON: keys it doesn't know are skipped, and an absent nullable key reads as null.
 */
@OptIn(ExperimentalSerializationApi::class)
val jsonPersonalizationParser = Json {
    ignoreUnknownKeys = true
    // Also leaves null values out when encoding, so written JSON omits those keys.
    explicitNulls = false
}
