/*
 * Turns strings from Dart into navigation models. It also turns each event for Dart into a JSON
 * string, with the event's data object wrapped under a type tag by addType. decodeRecord throws
 * when fromJson gives no record. The other decoders leave failures to fromJson.
 */
package net.belteria.navigation_plugin

import net.belteria.efa.model.Journey
import net.belteria.navigation.NavigationManager
import net.belteria.navigation.Record
import net.belteria.navigation.StateChange
import net.belteria.navigation.util.fromJson
import org.json.JSONArray
import org.json.JSONObject

/**
 * Decodes what Dart sends, and encodes each listener callback as the event Dart reads:
 * `{"type":<callback>,"data":{...}}`.
 */
internal object JsonConverterHelper {
    fun decodeConfig(json: String): NavigationManager.Configuration =
        NavigationManager.Configuration.fromJson(json)

    fun decodeJourney(json: String): Journey = Journey.fromJson(json)

    fun decodeRecord(json: String): Record =
        Record.fromJson(json) ?: throw IllegalArgumentException("Not a navigation record")

    fun convertLocationParametersToJson(latitude: Double, longitude: Double, accuracy: Int): String =
        JSONObject().put("latitude", latitude).put("longitude", longitude).put("accuracy", accuracy)
            .addType("location")

    /**
     * Each service string must itself be a JSON object text, because JSONObject(it) throws on any
     * that is not. A null line id is sent as JSON null rather than left out.
     */
    fun convertVehicleInfoParametersToJson(lineId: String?, serviceList: List<String>): String =
        JSONObject().put("lineId", lineId ?: JSONObject.NULL)
            .put("services", JSONArray(serviceList.map { JSONObject(it) }))
            .addType("vehicleInfo")

    fun convertVehicleInfoResponseToJson(result: Int, code: Int): String =
        JSONObject().put("result", result).put("code", code).addType("vehicleInfoResponse")

    /**
     * toJson must give a JSON object text; it is parsed again so that it nests as an object, not
     * as a quoted string.
     */
    fun convertStateChange(change: StateChange): String =
        JSONObject(change.toJson()).addType("stateChange")

    fun convertStopNavigationToJson(): String = JSONObject().addType("stopNavigation")

    /**
     * Nests the receiver as data, e.g. {"result":1,"code":0} becomes
     * {"type":"vehicleInfoResponse","data":{"result":1,"code":0}}.
     */
    private fun JSONObject.addType(type: String): String =
        JSONObject().put("type", type).put("data", this).toString()
}
