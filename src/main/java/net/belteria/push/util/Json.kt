package net.belteria.push.util

import kotlinx.serialization.json.Json

/** Reads the push service's answers, which may carry keys the models don't know. */
internal val jsonPushParser = Json { ignoreUnknownKeys = true }
