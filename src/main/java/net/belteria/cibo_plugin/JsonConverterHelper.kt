/*
 * Turns the library's check-ins, tickets, notifications, stops and order windows into JSON strings
 * for Dart, and reads stops and check-ins back. Most converters wrap their payload as an event
 * through one of two addTypeToJson overloads. The public overload takes text and parses it; the
 * private one takes an element that is already built. A few converters return an object's JSON
 * with no envelope. All of them use the shared `json` instance from net.belteria.cibo, so its
 * settings decide which fields and defaults appear.
 */
package net.belteria.cibo_plugin

import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import net.belteria.cibo.CheckInData
import net.belteria.cibo.CheckOutData
import net.belteria.cibo.Error
import net.belteria.cibo.MyTicket
import net.belteria.cibo.Notification
import net.belteria.cibo.Stop
import net.belteria.cibo.Ticket
import net.belteria.cibo.http.cibo.OrderWindowRequest
import net.belteria.cibo.json

/**
 * The JSON that goes to Dart: events are `{"type": TYPE, "data": …}`, where data is the JSON of
 * the library's object (or the plain text, when it is no JSON).
 */
object JsonConverterHelper {
    const val RESUME_TRIP_RESULT = "RESUME_TRIP_RESULT"
    const val ERROR_CHECK_IN_FAILED = "ERROR_CHECK_IN_FAILED"
    const val ERROR_CHECK_OUT_FAILED = "ERROR_CHECK_OUT_FAILED"

    fun addTypeToJson(type: String, data: String): String = buildJsonObject {
        put("type", type)
        // Text that parses as JSON is nested as that element, so "42" becomes the number 42 and
        // `{"a":1}` becomes an object. Text that fails to parse, such as hello, is kept as a JSON
        // string. Blank text is always kept as a string, because takeIf drops whatever the parse
        // gave.
        put("data", runCatching { json.parseToJsonElement(data) }.getOrNull()?.takeIf { data.isNotBlank() } ?: JsonPrimitive(data))
    }.toString()

    /**
     * Used when the payload is already an element, so it is nested as it is with no
     * print-and-parse round trip.
     */
    private fun addTypeToJson(type: String, data: JsonElement): String = JsonObject(mapOf("type" to JsonPrimitive(type), "data" to data)).toString()

    fun convertErrorToJson(type: String, error: Error): String = addTypeToJson(type, error.toJson())

    /**
     * Each toJson text is parsed back into an element, so both objects nest as JSON objects
     * instead of escaped strings. This throws if either toJson gives text that is not JSON.
     */
    fun convertDidCheckInParametersToJson(checkInData: CheckInData, ticket: Ticket): String = addTypeToJson(
        "CHECK_IN_SUCCEEDED",
        JsonObject(mapOf("checkInData" to json.parseToJsonElement(checkInData.toJson()), "ticket" to json.parseToJsonElement(ticket.toJson())))
    )

    /**
     * Here checkOutData goes straight through its serializer, while checkInData still goes through
     * its toJson text.
     */
    fun convertDidCheckOutParametersToJson(checkInData: CheckInData, checkOutData: CheckOutData): String = addTypeToJson(
        "CHECK_OUT_SUCCEEDED",
        JsonObject(mapOf(
            "checkInData" to json.parseToJsonElement(checkInData.toJson()),
            "checkOutData" to json.encodeToJsonElement(CheckOutData.serializer(), checkOutData)
        ))
    )

    fun convertDisplayNotificationToJson(notification: Notification): String =
        addTypeToJson("DISPLAY_NOTIFICATION", notification.toJson())

    /**
     * This event carries no payload, so "data" is an empty JSON string.
     */
    fun getNotificationClickedJson(): String = addTypeToJson("ACTIVE_CHECK_IN_CLICKED", "")

    /**
     * Gives a bare array with no envelope; convertJsonToStop reads single stops with the same json
     * instance.
     */
    fun stopListToJson(stops: List<Stop>): String = json.encodeToString(ListSerializer(Stop.serializer()), stops)

    /** Throws when [stopJson] is no stop. */
    fun convertJsonToStop(stopJson: String): Stop = json.decodeFromString(Stop.serializer(), stopJson)

    /** Throws when [checkInDataJson] is no check-in. */
    fun convertJsonToCheckInData(checkInDataJson: String): CheckInData =
        json.decodeFromString(CheckInData.serializer(), checkInDataJson)

    fun convertOrderWindowListToJson(orderWindows: List<OrderWindowRequest.OrderWindow>): String = addTypeToJson(
        "ORDER_WINDOWS", json.encodeToJsonElement(ListSerializer(OrderWindowRequest.OrderWindow.serializer()), orderWindows)
    )

    /**
     * A missing order window is written as JSON null, so the "orderWindow" key is present in every
     * case.
     */
    fun convertMyTicketOrderWindowIdToJson(myTickets: List<MyTicket>, orderWindow: OrderWindowRequest.OrderWindow?): String = addTypeToJson(
        "MY_TICKETS_ORDER_WINDOW",
        JsonObject(mapOf(
            "myTickets" to json.encodeToJsonElement(ListSerializer(MyTicket.serializer()), myTickets),
            "orderWindow" to (orderWindow?.let { json.encodeToJsonElement(OrderWindowRequest.OrderWindow.serializer(), it) } ?: kotlinx.serialization.json.JsonNull)
        ))
    )

    fun convertMyTicketTimespanToJson(myTickets: List<MyTicket>): String = addTypeToJson(
        "MY_TICKETS_TIMESPAN", json.encodeToJsonElement(ListSerializer(MyTicket.serializer()), myTickets)
    )

    fun convertMyTicketDetailsToJson(myTicket: MyTicket): String = addTypeToJson("TICKET_DETAILS", myTicket.toJson())

    /**
     * Like the next method, this returns the object's own JSON with no type envelope, unlike the
     * event converters.
     */
    fun convertCurrentCheckInDataToJson(checkInData: CheckInData): String = checkInData.toJson()

    fun convertCurrentTicketToJson(ticket: Ticket): String = ticket.toJson()
}
