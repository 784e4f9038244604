/*
 * Subclasses set requestName and call super.appendParameters before adding their own fields.
 * Parameters therefore come in this order: the base set (or the delegate's whole output), then
 * additionalParameters, then the subclass's fields.
 */
package net.belteria.efa.http

import io.ktor.http.URLProtocol
import io.ktor.http.appendPathSegments
import net.belteria.common.http.URLBuilder
import net.belteria.efa.model.EFA

/**
 * Builds the URL of one journey-planner request: `<efa>/<requestName>?<parameters>`. The base
 * parameters come from [generator] when one is given, else from here; [additionalParameters] come
 * last.
 */
open class EFARequestGenerator(
    private val generator: EFARequestGenerator? = null
) {
    companion object {
        /**
         * This is shared and mutable, so replacing it changes what every later reader gets.
         */
        var default: EFARequestGenerator = EFARequestGenerator()
    }

    open val requestName: String = ""

    var additionalParameters: Map<String, String> = emptyMap()

    open fun appendParameters(efa: EFA, builder: URLBuilder) {
        if (generator != null) {
            generator.appendParameters(efa, builder)
        } else {
            // This runs only without a delegate; with one, the delegate's appendParameters,
            // including its own additionalParameters, supplies the base.
            builder.parameters.append("outputFormat", "rapidJSON")
            builder.parameters.append("coordOutputFormat", "WGS84[dd.ddddd]")
        }
        additionalParameters.forEach { (name, value) -> builder.parameters.append(name, value) }
    }

    fun request(efa: EFA): String {
        val builder = URLBuilder(
            protocol = URLProtocol.createOrDefault(efa.protocol),
            host = efa.host,
            port = efa.port,
            user = efa.usename,
            password = efa.password,
        )
        // Empty segments are dropped. For example, a path of "/efa/" and a requestName of
        // "XML_STOPZONE_REQUEST" give the path efa/XML_STOPZONE_REQUEST.
        builder.appendPathSegments(efa.path.trim('/').split('/').filter { it.isNotEmpty() } + requestName)
        appendParameters(efa, builder)
        return builder.buildString()
    }
}
