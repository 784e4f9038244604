// Plain stand-in for the ticket shop (a billing service) that ticketing/http/HTTP.kt's TicketShopModule
// calls under ShopBackend.generateShopUrl() (any shop dir) and generateVoucherUrl(): Shop/CreateOrder,
// Shop/CreatOrderResult (sic), Shop/CreateGuestOrder/{provider}/{method}, Shop/ValidateGuestOrder,
// Shop/ConfirmGuestOrder, Shop/CreateCiBoOrder, Shop/DetailOrder, Shop/ListOrdersV2, Shop/OrderModified
// (which the stored tickets ask before they reload), Shop/QRCode, Shop/QuotaTicket,
// Pdfconverter/Invoice, Payment/Customer/PaymentInfos (the subject's record in the file's `customers`),
// Customer/CheckDeleteDependencies,
// {voucherDir}/GetVoucherStatus, and for the ticket jobs Shop/Activation (a ticket with
// `activationDays` in the file is activated within that window), Shop/CancelSubscripton (sic),
// Shop/SubscriptionContractEnd and Shop/SubscriptionInfo (by ticket class: a ticket's class is the
// direct-list product it is or belongs to; under the file's `subscriptionTerms`), GET Shop/CiBoTicketDetails/{id} (a CiBo order's price,
// voucher and refund; it holds no trips), and Homezones/GetHomezoneList (the file's zones),
// GetMyHomezones, AddMyHomezone and DisableMyHomezone (kept per customer). It prices the orders it is sent from the tickets in
// stubs/data/ticketing.json, checks vouchers against that file, and keeps the orders per customer (one
// customer per bearer token, or per its `sub` claim when it is a JWT; 401 without one). It answers
// unpaid: every order it creates waits for payment behind a redirect URL, and only a test's own call
// of [ShopServer.markPaid] marks one paid (no endpoint does); then its tickets get barcodes and the
// vouchers it used are redeemed.
package net.belteria.standin

import com.sun.net.httpserver.HttpExchange
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.double
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.int
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import java.io.File
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Base64

object ShopServer : StandInServer(18085) {
    // Order statuses and ticket types travel as the ordinals of data/shop/OrderStatus and TicketType.
    private const val NEEDS_REDIRECTION = 4
    private const val COMPLETE = 2
    private const val RETREATED = 10
    private const val TICKET = 2
    private const val ABO_TICKET = 7
    private const val CIBO = 1

    private class Ticket(val efaId: String, val name: String, val level: String, val price: Double, var from: OffsetDateTime,
                         var to: OffsetDateTime, val units: Int?, val subscription: Boolean, val origin: String?, val originName: String?) {
        // A ticket of the file with `activationDays` is valid once activated within that many days
        // from its date; until then its validity is that window.
        val activationUntil = ticketData(efaId)?.get("activationDays")?.jsonPrimitive?.intOrNull?.let { from.plusDays(it.toLong()) }
        val activationFrom = from
        var activatedAt: OffsetDateTime? = null
        var terminatedAt: OffsetDateTime? = null

        init {
            activationUntil?.let { to = it }
        }
    }

    private class StoredOrder(
        val id: Long, val customer: String?, val booked: OffsetDateTime, val tickets: List<Ticket>, val price: Double,
        val voucher: String?, val discount: Double, val paymentMethod: Int, val cibo: JsonObject? = null,
    ) {
        var status = NEEDS_REDIRECTION
        var changed: OffsetDateTime = booked
        var payer: JsonObject? = null
        var holder: String? = null
        val ticketIds = tickets.indices.map { nextId++ }
    }

    private var nextId = 1000L
    private val file = File("stubs/data/ticketing.json")
    private val data by lazy { Json.parseToJsonElement(file.readText()).jsonObject }
    private val zone = ZoneId.of("Europe/Berlin")
    private val orders = mutableMapOf<Long, StoredOrder>()
    private val customerIds = mutableMapOf<String, Long>()
    // What the paid orders used of each voucher: the amount and the customer's id (or "guest").
    private val voucherUse = mutableMapOf<String, MutableList<Pair<Double, String>>>()

    /** Marks order [orderId] paid, as the payment provider would, by [payer] (FirstName, LastName, Email). */
    @Synchronized
    fun markPaid(orderId: Long, payer: Map<String, String>? = null) {
        val order = orders.getValue(orderId)
        if (order.status == COMPLETE) return
        order.status = COMPLETE
        order.changed = now()
        order.payer = payer?.let { p -> JsonObject(p.mapValues { JsonPrimitive(it.value) }) } ?: record(order.customer)
        order.voucher?.let { voucherUse.getOrPut(it) { mutableListOf() } += order.discount to (order.customer?.let { c -> customerIds.getValue(c).toString() } ?: "guest") }
    }

    @Synchronized
    override fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        val post = exchange.requestMethod == "POST"
        val body = if (post) exchange.body().ifBlank { "{}" }.let { Json.parseToJsonElement(it).jsonObject } else JsonObject(emptyMap())
        // The three guest calls carry no token.
        when {
            post && path.contains("/Shop/CreateGuestOrder/") -> return exchange.answer(200, createOrder(null, body, path.substringAfterLast('/').toIntOrNull() ?: 0).toString())
            post && path.endsWith("/Shop/ValidateGuestOrder") -> return exchange.answer(200, validateGuestOrder(body).toString())
            post && path.endsWith("/Shop/ConfirmGuestOrder") -> return exchange.answer(200, confirmGuestOrder(body).toString())
        }
        val customer = customer(exchange.requestHeaders.getFirst("Authorization"))
            ?: return exchange.answer(401, """{"Message":"Unauthorized"}""")
        val answer: JsonElement = when {
            post && path.endsWith("/Shop/CreateOrder") -> createOrder(customer, body, body["PaymentMethod"]?.jsonPrimitive?.intOrNull ?: 0)
            post && (path.endsWith("/Shop/CreatOrderResult") || path.endsWith("/Shop/CreateOrderResult")) -> createOrderResult(customer, body)
            post && path.endsWith("/Shop/CreateCiBoOrder") -> createCiBoOrder(customer, body)
            post && path.endsWith("/Shop/DetailOrder") -> own(customer, body["Id"])?.let(::orderResult)
                ?: return exchange.answer(404, """{"Message":"No such order"}""")
            post && path.endsWith("/Shop/ListOrdersV2") -> listOrders(customer, body)
            post && path.endsWith("/Shop/OrderModified") -> buildJsonObject {
                val since = parse(body["Since"]?.jsonPrimitive?.content)
                put("Changed", since == null || orders.values.any { it.customer == customer && it.changed.isAfter(since) })
                put("Error", JsonNull)
            }
            post && path.endsWith("/Shop/QRCode") -> qrCode(customer, body)
            !post && path.endsWith("/Shop/QuotaTicket") -> quotaTickets(customer)
            post && path.endsWith("/Shop/Activation") -> activate(customer, body)
            post && (path.endsWith("/Shop/CancelSubscripton") || path.endsWith("/Shop/CancelSubscription")) -> cancelSubscription(customer, body)
            post && path.endsWith("/Shop/SubscriptionContractEnd") -> subscription(customer, body, "SubscriptionContractEnd")
            post && path.endsWith("/Shop/SubscriptionInfo") -> subscription(customer, body, "SubscriptionInfo")
            !post && path.contains("/Shop/CiBoTicketDetails/") -> ciBoTicketDetails(customer, path.substringAfterLast('/'))
                ?: return exchange.answer(404, """{"Message":"No such CiBo ticket"}""")
            !post && path.endsWith("/Homezones/GetHomezoneList") -> JsonArray(zones().map { (id, name) -> homezone(customer, id, name) })
            post && path.endsWith("/Homezones/GetMyHomezones") -> JsonArray(homezones[customer].orEmpty().keys.map { id -> homezone(customer, id, zones()[id]) })
            post && path.endsWith("/Homezones/AddMyHomezone") -> setHomezone(customer, body, active = true)
            post && path.endsWith("/Homezones/DisableMyHomezone") -> setHomezone(customer, body, active = false)
            post && path.endsWith("/Pdfconverter/Invoice") -> invoice(customer, body)
            !post && path.endsWith("/Payment/Customer/PaymentInfos") -> buildJsonObject {
                put("Customer", JsonObject(mapOf("Id" to JsonPrimitive(customerIds.getValue(customer))) + record(customer)))
                put("Error", JsonNull)
            }
            post && path.endsWith("/Customer/CheckDeleteDependencies") -> deleteDependencies(customer)
            post && path.endsWith("/GetVoucherStatus") -> getVoucherStatus(body)
            else -> return exchange.answer(404, """{"Message":"Not found"}""")
        }
        exchange.answer(200, answer.toString())
    }

    /** The customer a bearer token names: its `sub` claim when it is a JWT, else the token itself. */
    private fun customer(authorization: String?): String? {
        val key = user(authorization) ?: return null
        customerIds.getOrPut(key) { 5000L + customerIds.size }
        return key
    }

    /** The record (name, email) the file's `customers` keeps for [customer], by subject; none for one it does not know. */
    private fun record(customer: String?) = data.getValue("customers").jsonObject[customer.orEmpty()]?.jsonObject ?: JsonObject(emptyMap())

    private fun error(subject: String, message: String, id: Int, vararg fields: Pair<String, JsonElement>) =
        JsonObject(mapOf(*fields) + ("Error" to buildJsonObject { put("Subject", subject); put("Message", message); put("MessageId", id) }))

    private fun now() = OffsetDateTime.now(zone).withNano(0)

    private fun cents(amount: Double) = Math.round(amount * 100) / 100.0

    private fun iso(time: OffsetDateTime) = time.format(DateTimeFormatter.ISO_OFFSET_DATE_TIME)

    private fun parse(text: String?): OffsetDateTime? = runCatching { OffsetDateTime.parse(text) }.getOrNull()

    private fun ticketData(efaId: String?) = data.getValue("tickets").jsonArray.map { it.jsonObject }.firstOrNull { it["efaId"]?.jsonPrimitive?.content == efaId }

    /** Orders the tickets of `Orders` at the file's prices, less the voucher: unpaid, behind a payment page. */
    private fun createOrder(customer: String?, body: JsonObject, paymentMethod: Int): JsonObject {
        val tickets = body["Orders"]?.jsonArray.orEmpty().map { it.jsonObject }.map { order ->
            val efaId = order["TicketId"]?.jsonPrimitive?.content
            val ticket = ticketData(efaId) ?: return error("CreateOrder", "Unknown ticket $efaId", 404)
            val level = order["PriceLevel"]?.jsonPrimitive?.content?.takeIf { it.isNotEmpty() } ?: "1"
            val price = ticket.getValue("prices").jsonObject[level]?.jsonPrimitive?.double
                ?: return error("CreateOrder", "Ticket $efaId has no price level $level", 400)
            val from = parse(order["DateTime"]?.jsonPrimitive?.content)?.atZoneSameInstant(zone)?.toOffsetDateTime() ?: now()
            Ticket(efaId!!, ticket.getValue("name").jsonPrimitive.content, level, price, from,
                from.plusMinutes(ticket.getValue("minutes").jsonPrimitive.int.toLong()), ticket["units"]?.jsonPrimitive?.int,
                ticket["subscription"]?.jsonPrimitive?.boolean == true,
                order["Origin"]?.jsonPrimitive?.content, order["OriginName"]?.jsonPrimitive?.content)
        }
        if (tickets.isEmpty()) return error("CreateOrder", "No orders", 400)
        val total = tickets.sumOf { it.price }
        val code = body["Voucher"]?.jsonPrimitive?.content?.takeIf { it.isNotEmpty() }
        val discount = code?.let { voucherDiscount(it, total, cibo = false) ?: return error("CreateOrder", "Voucher $it cannot be used", 409) } ?: 0.0
        val order = StoredOrder(nextId++, customer, now(), tickets, cents(total - discount), code, cents(discount), paymentMethod)
        orders[order.id] = order
        return buildJsonObject {
            put("Orders", JsonArray(listOf(orderResult(order))))
            put("RedirectUrl", "$baseUrl/Payment/Pay/${order.id}")
            put("Error", JsonNull)
        }
    }

    /** The order named by a payment result: its tickets once paid, else the shop's refusal. */
    private fun createOrderResult(customer: String, body: JsonObject): JsonObject {
        val order = own(customer, body["OrderId"]) ?: return error("CreateOrderResult", "No such order", 404)
        if (order.status != COMPLETE) return error("CreateOrderResult", "Order ${order.id} is not paid", 402)
        return buildJsonObject { put("Orders", JsonArray(listOf(orderResult(order)))); put("Error", JsonNull) }
    }

    private fun guestOrder(body: JsonObject) = body["Id"]?.jsonPrimitive?.content?.toLongOrNull()?.let { orders[it] }?.takeIf { it.customer == null && it.cibo == null }

    /** The payer the payment provider reported for a paid guest order. */
    private fun validateGuestOrder(body: JsonObject): JsonObject {
        val order = guestOrder(body) ?: return error("ValidateGuestOrder", "No such order", 404)
        if (order.status != COMPLETE) return error("ValidateGuestOrder", "Order ${order.id} is not paid", 402)
        return buildJsonObject { put("PayerDetails", order.payer!!); put("Error", JsonNull) }
    }

    /** Issues the tickets of a paid guest order to its `TicketOwner`. */
    private fun confirmGuestOrder(body: JsonObject): JsonObject {
        val order = guestOrder(body) ?: return error("ConfirmGuestOrder", "No such order", 404)
        if (order.status != COMPLETE) return error("ConfirmGuestOrder", "Order ${order.id} is not paid", 402)
        val owner = body["TicketOwner"] as? JsonObject ?: return error("ConfirmGuestOrder", "No ticket owner", 400)
        order.holder = listOfNotNull(owner["FirstName"], owner["LastName"]).joinToString(" ") { it.jsonPrimitive.content }
        order.changed = now()
        return buildJsonObject { put("Orders", JsonArray(listOf(orderResult(order)))); put("Error", JsonNull) }
    }

    /** A check-in/be-out order for the travellers named, or the cancellation of one. */
    private fun createCiBoOrder(customer: String, body: JsonObject): JsonObject {
        fun count(key: String) = body[key]?.jsonPrimitive?.intOrNull ?: 0
        if (body["IsCancel"]?.jsonPrimitive?.booleanOrNull == true) {
            val order = own(customer, body["OrderId"])?.takeIf { it.cibo != null }
                ?: return error("CreateCiBoOrder", "No such order", 404, "OrderId" to JsonPrimitive(0))
            order.status = RETREATED
            order.changed = now()
            return buildJsonObject { put("OrderId", order.id); put("RedirectUrl", JsonNull); put("Error", JsonNull) }
        }
        val prices = data.getValue("cibo").jsonObject.mapValues { it.value.jsonPrimitive.double }
        val total = count("NumAdults") * prices.getValue("adult") + count("NumChildren") * prices.getValue("child") + count("NumBikes") * prices.getValue("bike")
        if (count("NumAdults") + count("NumChildren") == 0) return error("CreateCiBoOrder", "No travellers", 400, "OrderId" to JsonPrimitive(0))
        val code = body["Voucher"]?.jsonPrimitive?.content?.takeIf { it.isNotEmpty() }
        val discount = code?.let {
            voucherDiscount(it, total, cibo = true) ?: return error("CreateCiBoOrder", "Voucher $it cannot be used", 409, "OrderId" to JsonPrimitive(0))
        } ?: 0.0
        val order = StoredOrder(nextId++, customer, now(), emptyList(), cents(total - discount), code, cents(discount), 0, cibo = body)
        orders[order.id] = order
        return buildJsonObject { put("OrderId", order.id); put("RedirectUrl", "$baseUrl/Payment/Pay/${order.id}"); put("Error", JsonNull) }
    }

    private fun own(customer: String, id: JsonElement?) =
        id?.jsonPrimitive?.content?.toLongOrNull()?.let { orders[it] }?.takeIf { it.customer == customer }

    private fun orderResult(order: StoredOrder): JsonObject = buildJsonObject {
        put("Id", order.id)
        put("Price", order.price)
        put("Currency", data.getValue("currency").jsonPrimitive.content)
        put("VatRate", data.getValue("vatRate").jsonPrimitive.double)
        put("BookingDate", iso(order.booked))
        put("CiBoId", if (order.cibo != null) order.id else -1)
        put("OrderStatus", order.status)
        put("PaymentMethod", order.paymentMethod)
        put("OrderNumber", "B-${order.id}")
        put("Tickets", JsonArray(order.tickets.mapIndexed { i, ticket ->
            val id = order.ticketIds[i]
            buildJsonObject {
                put("Id", id)
                put("TicketId", ticket.efaId)
                put("TicketName", ticket.name)
                put("Price", ticket.price)
                put("ValidFrom", iso(ticket.from))
                put("ValidTo", iso(ticket.to))
                put("PriceLevel", ticket.level)
                put("Tariff", data.getValue("tariff").jsonPrimitive.content)
                put("TicketType", if (ticket.subscription) ABO_TICKET else TICKET)
                ticket.units?.let { put("AllowedQuota", it); put("UsedQuota", 0) }
                // One traveller per ticket, the first the order's main passenger (what best price sums up).
                put("ShoppingCart", JsonArray(listOf(buildJsonObject {
                    put("PassengerIndex", i)
                    put("MainPassenger", i == 0)
                    put("TicketName", ticket.name)
                    put("TicketKey", ticket.efaId)
                    put("PriceLevel", ticket.level)
                    put("ValidFrom", iso(ticket.from))
                    put("ValidUntil", iso(ticket.to))
                    put("GrossPrice", ticket.price)
                    put("VatRate", data.getValue("vatRate").jsonPrimitive.double)
                })))
                put("TicketClass", ticketClass(ticket.efaId))
                ticket.activationUntil?.let { put("ActivationFrom", iso(ticket.activationFrom)); put("ActivationUntil", iso(it)) }
                // How long an activation ticket is valid once activated (period 5: minutes), for an activation the app makes offline.
                ticket.activationUntil?.let { put("ValidityModel", buildJsonObject { put("Period", 5); put("Minutes", ticketData(ticket.efaId)!!.getValue("minutes")) }) }
                put("Details", JsonArray(listOf(buildJsonObject {
                    put("Id", id)
                    put("TicketName", ticket.name)
                    put("Price", ticket.price)
                    put("PriceLevel", ticket.level)
                    put("ValidFrom", iso(ticket.from))
                    put("ValidTo", iso(ticket.to))
                    ticket.origin?.let { put("Origin", it) }
                    ticket.originName?.let { put("OriginName", it) }
                    (order.holder ?: order.payer?.let { p -> listOfNotNull(p["FirstName"], p["LastName"]).joinToString(" ") { it.jsonPrimitive.content } })
                        ?.let { put("Holder", it) }
                    // Only a paid order's tickets carry a barcode.
                    if (order.status == COMPLETE) put("QrCode", barcode(order, i))
                    ticket.activationUntil?.let { put("UsedQuota", if (ticket.activatedAt != null) 1 else 0) }
                    ticket.activatedAt?.let { put("ActivatedAt", iso(it)) }
                })))
            }
        }))
    }

    /** The customer's paid orders that `TimeFilter`, `TicketFilter`, `From`/`To` (booking) and `Index`/`Max` select. */
    private fun listOrders(customer: String, body: JsonObject): JsonObject {
        val timeMask = body["TimeFilter"]?.jsonPrimitive?.intOrNull ?: 0
        val ticketMask = body["TicketFilter"]?.jsonPrimitive?.intOrNull ?: 0
        val from = parse(body["From"]?.jsonPrimitive?.content)
        val to = parse(body["To"]?.jsonPrimitive?.content)
        val now = now()
        val found = orders.values.filter { it.customer == customer && it.status == COMPLETE }
            .filter { (from == null || !it.booked.isBefore(from)) && (to == null || !it.booked.isAfter(to)) }
            .filter { order ->
                val kind = when {
                    order.cibo != null -> 0x08
                    order.tickets.any { it.subscription } -> 0x02
                    order.tickets.any { it.units != null } -> 0x01
                    else -> 0x04
                }
                val time = order.tickets.fold(0) { mask, t ->
                    mask or when { t.from.isAfter(now) -> 0x04; t.to.isBefore(now) -> 0x02; else -> 0x01 }
                }.takeIf { order.tickets.isNotEmpty() } ?: 0x02
                kind and ticketMask != 0 && time and timeMask != 0
            }
            .sortedByDescending { it.booked }
        val index = body["Index"]?.jsonPrimitive?.intOrNull ?: 0
        val page = found.drop(index).let { list -> body["Max"]?.jsonPrimitive?.intOrNull?.let { list.take(it) } ?: list }
        return buildJsonObject { put("ListOrdersResults", JsonArray(page.map(::orderResult))); put("Error", JsonNull) }
    }

    /** The barcode of a ticket detail of the customer's paid orders. */
    private fun qrCode(customer: String, body: JsonObject): JsonObject {
        val detailId = body["TicketDetailId"]?.jsonPrimitive?.content?.toLongOrNull()
        val order = orders.values.firstOrNull { it.customer == customer && detailId in it.ticketIds }
            ?: return error("QRCode", "No such ticket", 404)
        if (order.status != COMPLETE) return error("QRCode", "Order ${order.id} is not paid", 402)
        return buildJsonObject { put("QrCode", barcode(order, order.ticketIds.indexOf(detailId))); put("Error", JsonNull) }
    }

    private fun barcode(order: StoredOrder, index: Int): String = order.tickets[index].let { ticket ->
        Base64.getEncoder().encodeToString(
            "BELTERIA|${order.id}|${order.ticketIds[index]}|${ticket.efaId}|${ticket.level}|${iso(ticket.from)}|${iso(ticket.to)}".toByteArray())
    }

    /** The units the customer's paid multi-ride tickets hold, per ticket. */
    private fun quotaTickets(customer: String) = buildJsonObject {
        put("QuotaTickets", JsonArray(orders.values.filter { it.customer == customer && it.status == COMPLETE }
            .flatMap { it.tickets }.filter { it.units != null }.groupBy { it.efaId }.map { (efaId, tickets) ->
                buildJsonObject {
                    put("QuotaType", 1)
                    put("TicketName", tickets.first().name)
                    put("BasicTicketId", efaId)
                    put("QuotaCredit", tickets.sumOf { it.units!! })
                }
            }))
        put("Error", JsonNull)
    }

    /** A one-page PDF invoice of a paid order, Base64. */
    private fun invoice(customer: String, body: JsonObject): JsonObject {
        val order = own(customer, body["OrderId"]) ?: return error("Invoice", "No such order", 404)
        if (order.status != COMPLETE) return error("Invoice", "Order ${order.id} is not paid", 402)
        val lines = listOf("Invoice B-${order.id}  ${iso(order.booked)}") +
            order.tickets.map { "${it.name} (${it.level})  %.2f".format(java.util.Locale.ROOT, it.price) } +
            listOfNotNull(order.voucher?.let { "Voucher $it  -%.2f".format(java.util.Locale.ROOT, order.discount) }) +
            "Total  %.2f ${data.getValue("currency").jsonPrimitive.content}".format(java.util.Locale.ROOT, order.price)
        val text = lines.mapIndexed { i, line -> "BT /F1 11 Tf 50 ${780 - 16 * i} Td (${line.replace("(", "\\(").replace(")", "\\)")}) Tj ET" }.joinToString("\n")
        val objects = listOf(
            "<< /Type /Catalog /Pages 2 0 R >>",
            "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
            "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
            "<< /Length ${text.toByteArray(Charsets.ISO_8859_1).size} >>\nstream\n$text\nendstream",
            "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>",
        )
        val pdf = StringBuilder("%PDF-1.4\n")
        val offsets = objects.mapIndexed { i, obj -> pdf.length.also { pdf.append("${i + 1} 0 obj\n$obj\nendobj\n") } }
        val xref = pdf.length
        pdf.append("xref\n0 ${objects.size + 1}\n0000000000 65535 f \n")
        offsets.forEach { pdf.append("%010d 00000 n \n".format(it)) }
        pdf.append("trailer\n<< /Size ${objects.size + 1} /Root 1 0 R >>\nstartxref\n$xref\n%%EOF\n")
        return buildJsonObject {
            put("Pdf", Base64.getEncoder().encodeToString(pdf.toString().toByteArray(Charsets.ISO_8859_1)))
            put("Error", JsonNull)
        }
    }

    private fun deleteDependencies(customer: String) = buildJsonObject {
        val now = now()
        val paid = orders.values.filter { it.customer == customer && it.status == COMPLETE }.flatMap { it.tickets }
        put("Dependencies", buildJsonObject {
            put("HasActiveSubscriptions", paid.any { it.subscription && it.to.isAfter(now) })
            put("HasValidTickets", paid.any { it.to.isAfter(now) })
        })
        put("Error", JsonNull)
    }

    private fun voucher(code: String) = data.getValue("vouchers").jsonArray.map { it.jsonObject }.firstOrNull { it["VoucherNumber"]?.jsonPrimitive?.content == code }

    /** What a voucher takes off [total] now, or null when it is unknown, out of date, used up or of the wrong kind. */
    private fun voucherDiscount(code: String, total: Double, cibo: Boolean): Double? {
        val voucher = voucher(code) ?: return null
        val status = voucherStatus(voucher)
        val now = now()
        if (status.getValue("Redeemed").jsonPrimitive.boolean || now.isBefore(parse(voucher["ValidFrom"]!!.jsonPrimitive.content))
            || now.isAfter(parse(voucher["ValidUntil"]!!.jsonPrimitive.content))) return null
        val type = voucher.getValue("VoucherType").jsonPrimitive.int
        // Types 6 to 9 are the CiBo vouchers (data/shop/Voucher.Type).
        if ((type in 6..9) != cibo) return null
        return when (type) {
            2, 3, 4 -> total * voucher.getValue("DiscountRate").jsonPrimitive.double / 100
            else -> minOf(total, status.getValue("TotalPrice").jsonPrimitive.double - status.getValue("UsedPrice").jsonPrimitive.double)
        }
    }

    /** A voucher of the file as it stands after the paid orders that used it. */
    private fun voucherStatus(voucher: JsonObject): JsonObject {
        val uses = voucherUse[voucher.getValue("VoucherNumber").jsonPrimitive.content].orEmpty()
        val used = uses.sumOf { it.first }
        val total = voucher.getValue("TotalPrice").jsonPrimitive.double
        val redeemed = uses.size >= (voucher["Usage"]?.jsonPrimitive?.intOrNull ?: 1) || (total > 0 && used >= total)
        return JsonObject(voucher + mapOf(
            "UsedPrice" to JsonPrimitive(used),
            "Redeemed" to JsonPrimitive(redeemed),
            "VatRate" to (voucher["VatRate"] ?: data.getValue("vatRate")),
            "ClientId" to data.getValue("client"),
            "RedeemedBy" to (uses.lastOrNull()?.second?.let(::JsonPrimitive) ?: JsonNull),
            "Error" to JsonNull,
        ))
    }

    private fun getVoucherStatus(body: JsonObject): JsonObject {
        val code = body["VoucherNumber"]?.jsonPrimitive?.content?.trim()
        val voucher = code?.let(::voucher)?.takeIf { body["ClientName"]?.jsonPrimitive?.content == data.getValue("client").jsonPrimitive.content }
        return voucher?.let(::voucherStatus) ?: error("GetVoucherStatus", "Unknown voucher $code", 404,
            "TotalPrice" to JsonPrimitive(0.0), "UsedPrice" to JsonPrimitive(0.0), "Redeemed" to JsonPrimitive(false),
            "VatRate" to JsonPrimitive(0.0), "DiscountRate" to JsonPrimitive(0.0), "ValidFrom" to JsonPrimitive(iso(now())),
            "ValidUntil" to JsonPrimitive(iso(now())), "Usage" to JsonPrimitive(0), "ClientId" to JsonNull, "VoucherType" to JsonPrimitive(0),
            "VoucherNumber" to (code?.let(::JsonPrimitive) ?: JsonNull), "RedeemedBy" to JsonNull)
    }

    /** Activates each ticket detail `TicketId` (of ticket `OrderId`) from `From` (to `To`, else for the ticket's minutes); answers the orders. */
    private fun activate(customer: String, body: JsonObject): JsonObject {
        val touched = linkedSetOf<StoredOrder>()
        for (request in body["Tickets"]?.jsonArray.orEmpty().map { it.jsonObject }) {
            val id = request["TicketId"]?.jsonPrimitive?.content?.toLongOrNull()
            val order = orders.values.firstOrNull { it.customer == customer && id in it.ticketIds }
                ?: return error("Activation", "No such ticket $id", 404)
            val ticket = order.tickets[order.ticketIds.indexOf(id)]
            val from = parse(request["From"]?.jsonPrimitive?.content)?.atZoneSameInstant(zone)?.toOffsetDateTime()
                ?: return error("Activation", "No activation time", 400)
            when {
                order.status != COMPLETE -> return error("Activation", "Order ${order.id} is not paid", 402)
                ticket.activationUntil == null -> return error("Activation", "Ticket $id is no activation ticket", 400)
                ticket.activatedAt != null -> return error("Activation", "Ticket $id is already activated", 409)
                from.isBefore(ticket.activationFrom) || from.isAfter(ticket.activationUntil) -> return error("Activation", "Ticket $id cannot be activated at $from", 409)
            }
            ticket.activatedAt = from
            ticket.from = from
            ticket.to = parse(request["To"]?.jsonPrimitive?.content)?.atZoneSameInstant(zone)?.toOffsetDateTime()
                ?: from.plusMinutes(ticketData(ticket.efaId)!!.getValue("minutes").jsonPrimitive.int.toLong())
            order.changed = now()
            touched += order
        }
        return buildJsonObject { put("Orders", JsonArray(touched.map(::orderResult))); put("Error", JsonNull) }
    }

    /** A ticket's class: the product of the direct product list it is, or is a child of (else its own id). */
    private fun ticketClass(efaId: String) = data.getValue("productLists").jsonObject.getValue("direct").jsonArray.map { it.jsonObject }
        .firstOrNull { product ->
            product["EfaId"]?.jsonPrimitive?.content == efaId
                || product["ProductChild"]?.jsonArray.orEmpty().any { it.jsonObject["EfaId"]?.jsonPrimitive?.content == efaId }
        }?.getValue("EfaId")?.jsonPrimitive?.content ?: efaId

    private fun terms(key: String) = data.getValue("subscriptionTerms").jsonObject.getValue(key).jsonPrimitive.int.toLong()

    /** The end a subscription reaches when cancelled now: after its minimum term and the notice, at a month's end. */
    private fun contractEnd(ticket: Ticket): OffsetDateTime = ticket.terminatedAt ?: maxOf(
        ticket.from.plusMonths(terms("minimumMonths")),
        now().plusMonths(terms("noticeMonths") + 1).withDayOfMonth(1).toLocalDate().atStartOfDay(zone).toOffsetDateTime(),
    ).minusSeconds(1)

    /** The customer's latest paid subscription of `TicketClass`: its contract end, or its next billing and barcode date. */
    private fun subscription(customer: String, body: JsonObject, subject: String): JsonObject {
        val ticketClass = body["TicketClass"]?.jsonPrimitive?.content.orEmpty()
        val ticket = orders.values.filter { it.customer == customer && it.status == COMPLETE }.sortedByDescending { it.booked }
            .flatMap { it.tickets }.firstOrNull { it.subscription && ticketClass(it.efaId).equals(ticketClass, ignoreCase = true) }
            ?: return error(subject, "No subscription of class $ticketClass", 404)
        if (subject == "SubscriptionContractEnd") return buildJsonObject {
            put("TicketName", ticket.name)
            put("SubscriptionContractEndDate", iso(contractEnd(ticket)))
            put("Error", JsonNull)
        }
        val now = now()
        val billing = generateSequence(ticket.from) { it.plusMonths(1) }.first { it.isAfter(now) }
            .takeIf { date -> ticket.terminatedAt?.let { date.isBefore(it) } ?: true }
        return buildJsonObject {
            put("TerminationDate", ticket.terminatedAt?.let(::iso))
            put("BillingDate", billing?.let(::iso))
            put("BarcodeGenerateDate", billing?.minusDays(terms("barcodeDaysBefore"))?.let(::iso))
            put("Error", JsonNull)
        }
    }

    /** Cancels the subscription ticket `TicketId` at its contract end; false when it was already cancelled. */
    private fun cancelSubscription(customer: String, body: JsonObject): JsonObject {
        val id = body["TicketId"]?.jsonPrimitive?.content?.toLongOrNull()
        val order = orders.values.firstOrNull { it.customer == customer && it.status == COMPLETE && id in it.ticketIds }
            ?: return error("CancelSubscription", "No such ticket $id", 404, "Success" to JsonPrimitive(false))
        val ticket = order.tickets[order.ticketIds.indexOf(id)]
        if (!ticket.subscription) return error("CancelSubscription", "Ticket $id is no subscription", 400, "Success" to JsonPrimitive(false))
        val cancelled = ticket.terminatedAt == null
        if (cancelled) {
            ticket.terminatedAt = contractEnd(ticket)
            order.changed = now()
        }
        return buildJsonObject { put("Success", cancelled); put("Error", JsonNull) }
    }

    /** The CiBo order `id` of the customer as ticket details: its travellers' price, voucher and refund (the trips are the CiBo backend's). */
    private fun ciBoTicketDetails(customer: String, id: String): JsonObject? {
        val order = own(customer, JsonPrimitive(id))?.takeIf { it.cibo != null } ?: return null
        return buildJsonObject {
            put("ID", order.id)
            put("Origin", "")
            put("Departure", iso(order.booked))
            put("Destination", "")
            put("Arrival", iso(order.changed))
            put("Price", order.price)
            put("Refund", if (order.status == RETREATED) order.price else 0.0)
            put("Voucher", order.discount)
            put("Trips", JsonArray(emptyList()))
        }
    }

    // The homezones each customer chose (identifier to active), from the zones of the data file.
    private val homezones = mutableMapOf<String, MutableMap<String, Boolean>>()

    private fun zones() = data.getValue("zones").jsonArray.map { it.jsonObject }
        .associate { it.getValue("id").jsonPrimitive.content to it.getValue("name").jsonPrimitive.content }

    private fun homezone(customer: String, id: String, name: String?) = buildJsonObject {
        put("Identifier", id)
        put("Name", name)
        put("Active", homezones[customer]?.get(id) == true)
    }

    /** Makes zone `Identifier` an active homezone of the customer, or disables one of theirs. */
    private fun setHomezone(customer: String, body: JsonObject, active: Boolean): JsonObject {
        val id = body["Identifier"]?.jsonPrimitive?.content
        val subject = if (active) "AddMyHomezone" else "DisableMyHomezone"
        val own = homezones.getOrPut(customer) { linkedMapOf() }
        if (id == null || id !in zones() || (!active && id !in own)) return error(subject, "No such homezone $id", 404)
        own[id] = active
        return buildJsonObject { put("Error", JsonNull) }
    }
}
