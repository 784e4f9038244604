package net.belteria.ticketing

import kotlinx.serialization.json.Json

/** Reads and writes the ticketing models; options are told apart by their class. */
val jsonTicketingParser = Json {
    ignoreUnknownKeys = true
    isLenient = true
    classDiscriminator = "class"
}

/** As [jsonTicketingParser], and writes default values too. */
val jsonTicketingParserEncodingDefaults = Json(jsonTicketingParser) {
    encodeDefaults = true
}
