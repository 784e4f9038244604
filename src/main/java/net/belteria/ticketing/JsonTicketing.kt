package net.belteria.ticketing

import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNamingStrategy
import java.util.concurrent.ConcurrentHashMap

/**
 * Names the properties of classes marked [UpperCaseAPI] with a capital first letter on the wire
 * ("orderId" is sent and read as "OrderId"); other classes keep their names.
 */
@OptIn(ExperimentalSerializationApi::class)
private object UpperCaseApiNaming : JsonNamingStrategy {
    private val marked = ConcurrentHashMap<String, Boolean>()

    override fun serialNameForJson(descriptor: SerialDescriptor, elementIndex: Int, serialName: String): String =
        if (isMarked(descriptor.serialName.removeSuffix("?"))) serialName.replaceFirstChar { it.uppercaseChar() }
        else serialName

    /** Finds the class by its serial name; nested classes are tried with `$` for the dots from the end. */
    private fun isMarked(serialName: String): Boolean = marked.getOrPut(serialName) {
        generateSequence(serialName) { name ->
            name.lastIndexOf('.').takeIf { it > 0 }?.let { name.substring(0, it) + '$' + name.substring(it + 1) }
        }.firstNotNullOfOrNull { runCatching { Class.forName(it) }.getOrNull() }
            ?.isAnnotationPresent(UpperCaseAPI::class.java) ?: false
    }
}

/** Reads and writes the ticketing models; options are told apart by their class. */
@OptIn(ExperimentalSerializationApi::class)
val jsonTicketingParser = Json {
    ignoreUnknownKeys = true
    isLenient = true
    classDiscriminator = "class"
    namingStrategy = UpperCaseApiNaming
}

/** As [jsonTicketingParser], and writes default values too. */
val jsonTicketingParserEncodingDefaults = Json(jsonTicketingParser) {
    encodeDefaults = true
}
