package net.belteria.efa.http

import io.ktor.http.URLProtocol
import io.ktor.http.appendPathSegments
import net.belteria.common.http.URLBuilder
import net.belteria.efa.model.EFA

/**
 * Builds the URL of one EFA request: `{protocol}://{host}[:port]{path}/{requestName}?…`.
 * The base sets the parameters every request shares (JSON output, encodings); a request type adds
 * its own in [appendParameters]. A [generator] handed in sets the shared parameters instead, so an
 * app can change them for all requests; [additionalParameters] come last.
 */
open class EFARequestGenerator(private val generator: EFARequestGenerator? = null) {
    open val requestName: String = ""
    var additionalParameters: Map<String, String> = mapOf()

    open fun appendParameters(efa: EFA, builder: URLBuilder) {
        if (generator != null) {
            generator.appendParameters(efa, builder)
            return
        }
        builder.parameters.apply {
            append("outputFormat", "rapidJSON")
            append("coordOutputFormat", "WGS84[dd.ddddd]")
            append("inputEncoding", "UTF-8")
            append("outputEncoding", "UTF-8")
        }
    }

    fun request(efa: EFA): String {
        val builder = URLBuilder(
            protocol = URLProtocol.createOrDefault(efa.protocol),
            host = efa.host,
            port = efa.port,
        )
        builder.appendPathSegments(efa.path.trim('/'), requestName)
        efa.usename?.let { builder.user = it }
        efa.password?.let { builder.password = it }
        appendParameters(efa, builder)
        additionalParameters.forEach { (name, value) -> builder.parameters.append(name, value) }
        return builder.buildString()
    }

    companion object {
        var default: EFARequestGenerator = EFARequestGenerator()
    }
}
