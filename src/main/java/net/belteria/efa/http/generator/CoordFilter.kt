/*
 * Turns a set of coordinate-request filters into query parameters, each name suffixed with the
 * index passed to fillParameters so several filters can share one parameter builder.
 */
package net.belteria.efa.http.generator

import net.belteria.common.http.ParametersBuilder

internal data class CoordFilter(
    val cluster: Int = -1,
    val exclLayers: List<String> = listOf(),
    val inclDrawClasses: List<String> = listOf(),
    val inclPOIH: List<String> = listOf(),
    val type: List<String> = listOf(),
    val exclMots: List<Int> = listOf(),
    val inclMots: List<Int> = listOf()
) {

    private fun joinValues(list: List<*>): String {
        return list.joinToString(":")
    }

    private fun addList(builder: ParametersBuilder, idx: Int, name: String, list: List<*>) {
        builder.append("${name}_$idx",joinValues(list))
    }

    /**
     * Writes only the settings that differ from their defaults: cluster must be positive, so the
     * default -1 and zero are skipped, and empty lists add nothing. With idx 2 and inclMots [1,
     * 4], the entry is inclMots_2 = 1:4.
     */
    internal fun fillParameters(idx: Int, parameters: ParametersBuilder) {
        if (cluster > 0)
            parameters.append("cluster_$idx", cluster.toString())
        if (exclLayers.isNotEmpty())
            addList(parameters, idx, "exclLayers", exclLayers)
        if (inclDrawClasses.isNotEmpty())
            addList(parameters, idx, "inclDrawClasses", inclDrawClasses)
        if (inclPOIH.isNotEmpty())
            addList(parameters, idx, "inclPOIH", inclPOIH)
        if (type.isNotEmpty())
            addList(parameters, idx, "type", type)
        if (exclMots.isNotEmpty())
            addList(parameters, idx, "exclMots", exclMots)
        if (inclMots.isNotEmpty())
            addList(parameters, idx, "inclMots", inclMots)
    }

}
