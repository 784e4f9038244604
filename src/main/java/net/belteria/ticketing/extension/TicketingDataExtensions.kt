/*
 * Turns shop order results into the flat list of "my tickets" shown to the user, and turns
 * personalization tickets into external tickets. Each order ticket goes to one of three shapes
 * depending on its quota and detail count, and each ticket detail is built by fillPurchasedTicket.
 * That function picks dates, price and authorization number by falling back from the detail to the
 * ticket, and for CiBo orders from the order's tracking data. Date strings are parsed or formatted
 * with ISO8601Formatter, and enums are stored by their ordinal.
 */
package net.belteria.ticketing.extension

import net.belteria.common.util.ISO8601Formatter
import net.belteria.ticketing.Price
import net.belteria.ticketing.data.RelationArea
import net.belteria.ticketing.data.TicketDetail
import net.belteria.ticketing.data.personalization.PersonalizationTicket
import net.belteria.ticketing.data.shop.AboSubType
import net.belteria.ticketing.data.shop.CreditMyTicket
import net.belteria.ticketing.data.shop.ExternalMyTicket
import net.belteria.ticketing.data.shop.MultiDetailMyTicket
import net.belteria.ticketing.data.shop.MyTicket
import net.belteria.ticketing.data.shop.OrderResult
import net.belteria.ticketing.data.shop.OrderResultTicket
import net.belteria.ticketing.data.shop.OrderResultTicketDetail
import net.belteria.ticketing.data.shop.PurchasedMyTicket
import net.belteria.ticketing.data.shop.TicketType
import net.belteria.ticketing.data.shop.convert

/**
 * Flattens every order's tickets into one list in order sequence, keeping each order's own ticket
 * order.
 */
fun List<OrderResult>.toMyTickets(): List<MyTicket> {
    if (this.isEmpty()) {
        return emptyList()
    }

    val result = mutableListOf<MyTicket>()
    for (order in this) {
        result.addAll(order.toMyTickets())
    }

    return result
}

/**
 * Walks the order's tickets and appends one or more entries per kept ticket, so the result can be
 * longer than the ticket list.
 */
fun OrderResult.toMyTickets(): List<MyTicket> {
    val purchaseDate = bookingDate
    val orderId = id
    val productType = this.productType

    val result = mutableListOf<MyTicket>()
    for (ticket in tickets) {
        // Tickets whose ticketId is "storno" and voucher tickets produce no entry at all.
        if (ticket.ticketId == "storno" || ticket.ticketType == TicketType.Voucher) {
            continue
        }

        // A quota of -1 or lower means the ticket is not credit-based; allowedQuota must be
        // non-null here, because !! throws otherwise.
        if (ticket.allowedQuota!! > -1) {
            // multi use
            val multipleUse = mutableListOf<PurchasedMyTicket>()
            // A null details list yields a credit ticket with no purchased children.
            ticket.details?.forEach { detail ->
                multipleUse.add(
                    fillPurchasedTicket(
                        order = this,
                        ticket = ticket,
                        ticketDetail = detail,
                    ),
                )
            }

            val allowedQuota = ticket.allowedQuota
            // A missing used quota is carried as -1 rather than 0.
            val usedQuota = ticket.usedQuota ?: -1
            result += CreditMyTicket(
                allowedQuota = allowedQuota!!,
                usedQuota = usedQuota,
                purchasedMyTickets = multipleUse,
                ticketName = ticket.ticketName.orEmpty(),
                eavCode = ticket.ticketId.orEmpty(),
                ticketId = ticket.id.toString(),
                orderId = orderId.toString(),
                bookingDate = purchaseDate,
                validFrom = ticket.validFrom.orEmpty(),
                validTo = ticket.validTo.orEmpty(),
                priceLevel = ticket.priceLevel.orEmpty(),
                ticketClass = ticket.ticketClass.orEmpty(),
                currency = currency,
                price = ticket.price ?: 0.0,
                productType = productType.orEmpty(),
                tariff = ticket.tariff.orEmpty(),
                productNumber = ticket.productNumber.orEmpty(),
                refunded = ticket.canceled ?: false,
                canceled = ticket.refunded ?: false,
                ticketType = "${ticket.ticketType?.ordinal ?: ""}",
                authorizationNumber = ticket.authorizationNumber.orEmpty(),
                orderStatus = orderStatus.ordinal,
                paymentMethod = paymentMethod.ordinal,
                activationFrom = ticket.activationFrom?.let { ISO8601Formatter.parse(it) },
                activationUntil = ticket.activationUntil?.let { ISO8601Formatter.parse(it) },
                journey = ticket.journey,
            )
            // The per-detail tickets are appended after their credit parent as well, so a credit
            // ticket with two details adds three entries.
            result += multipleUse
        } else if ((ticket.details?.size ?: 0) > 1) {
            // multiple single use
            val ticketDetailItems =
                ticket.details!!.map {
                    // Each detail becomes its own purchased ticket and is grouped under one
                    // multi-detail parent, which is the only entry added for this ticket.
                    fillPurchasedTicket(
                        order = this,
                        ticket = ticket,
                        ticketDetail = it,
                    )
                }

            result +=
                MultiDetailMyTicket(
                    purchasedMyTickets = ticketDetailItems,
                    ticketName = ticket.ticketName.orEmpty(),
                    eavCode = ticket.ticketId.orEmpty(),
                    ticketId = ticket.id.toString(),
                    orderId = orderId.toString(),
                    bookingDate = purchaseDate,
                    validFrom = ticket.validFrom.orEmpty(),
                    validTo = ticket.validTo.orEmpty(),
                    priceLevel = ticket.priceLevel.orEmpty(),
                    ticketClass = ticket.ticketClass.orEmpty(),
                    currency = currency,
                    price = ticket.price ?: 0.0,
                    productType = productType.orEmpty(),
                    tariff = ticket.tariff.orEmpty(),
                    productNumber = ticket.productNumber.orEmpty(),
                    refunded = ticket.canceled ?: false,
                    canceled = ticket.refunded ?: false,
                    ticketType = "${ticket.ticketType?.ordinal ?: ""}",
                    authorizationNumber = ticket.authorizationNumber.orEmpty(),
                    orderStatus = orderStatus.ordinal,
                    paymentMethod = paymentMethod.ordinal,
                    activationFrom = ticket.activationFrom?.let { ISO8601Formatter.parse(it) },
                    activationUntil = ticket.activationUntil?.let { ISO8601Formatter.parse(it) },
                    journey = ticket.journey,
                )
        } else {
            // single use ticket
            val purchasedMyTicket =
                fillPurchasedTicket(
                    order = this,
                    ticket = ticket,
                    ticketDetail = ticket.details?.firstOrNull(),
                )
            // Covers zero or one detail; with no details, fillPurchasedTicket receives null and
            // falls back to ticket-level values.
            result += purchasedMyTicket
        }
    }

    return result
}

/**
 * Builds one purchased ticket from an order, a ticket and an optional detail, preferring detail
 * values and falling back to ticket or order values. Empty strings, -1 and 0 stand in for missing
 * data.
 */
fun fillPurchasedTicket(
    order: OrderResult,
    ticket: OrderResultTicket,
    ticketDetail: OrderResultTicketDetail?,
): PurchasedMyTicket {
    // Copies only id and name from each route area; a missing detail or route list gives an empty
    // list.
    val relationAreas: List<RelationArea> =
        ticketDetail?.routeAreas?.map { routeArea ->
            RelationArea(
                id = routeArea.id,
                name = routeArea.name,
            )
        } ?: emptyList()

    // An empty detail date counts as missing, so the ticket's validity is used instead.
    var dateRangeStart = if (!ticketDetail?.validFrom.isNullOrEmpty()) ticketDetail?.validFrom else ticket.validFrom
    var dateRangeEnd = if (!ticketDetail?.validTo.isNullOrEmpty()) ticketDetail?.validTo else ticket.validTo

    // The price is 0.0 when the ticket has both activation bounds, or when the detail has a used
    // quota above zero. Otherwise it is the detail price, which may be null and becomes 0.0 when
    // the ticket is built.
    var localPrice = if (ticket.activationFrom != null && ticket.activationUntil != null) 0.0 else ((ticketDetail?.usedQuota ?: 0) > 0).let { if (it) 0.0 else ticketDetail?.price }

    // Adds a trailing "Z" to departure and arrival when it is absent, so "T" becomes "TZ" while
    // "TZ" is unchanged, and turns a null value into "". This happens for every order that has
    // tracking, not only CiBo orders.
    var tracking =
        order.tracking?.copy(
            departure = order.tracking.departure?.let { if (it.endsWith("Z")) it else "${it}Z" } ?: "",
            arrival = order.tracking.arrival?.let { if (it.endsWith("Z")) it else "${it}Z" } ?: "",
        )

    // For CiBo orders with tracking, non-empty departure and arrival replace the validity range.
    // The price becomes the order total minus its refund, for example 12.0 - 2.0 = 10.0, with a
    // missing value counted as 0.0.
    if (order.productType == "CiBo" && tracking != null) {
        if (!tracking?.departure.isNullOrEmpty()) {
            dateRangeStart = tracking?.departure
        }

        if (!tracking?.arrival.isNullOrEmpty()) {
            dateRangeEnd = tracking?.arrival
        }

        localPrice = (order.price ?: 0.0) - (order.refund ?: 0.0)
    }

    // The detail's authorization number wins; the ticket's number is used only when the detail's
    // is null or empty.
    var authorizationNumber = ""
    if (!ticketDetail?.authorizationNumber.isNullOrEmpty()) {
        authorizationNumber = ticketDetail?.authorizationNumber.orEmpty()
    }

    if (authorizationNumber.isEmpty()) {
        if (!ticket.authorizationNumber.isNullOrEmpty()) {
            authorizationNumber = ticket.authorizationNumber.orEmpty()
        }
    }

    // With a null detail, ticketId and orderTicketDetailId become the string "null", because
    // toString is called on a null id.
    return PurchasedMyTicket(
        barcode = ticketDetail?.qrCode.orEmpty(),
        origin = ticketDetail?.origin.orEmpty(),
        originName = ticketDetail?.originName.orEmpty(),
        destination = ticketDetail?.destination,
        destinationName = ticketDetail?.destinationName,
        areaNumber = ticketDetail?.areaNumber.orEmpty(),
        areaName = ticketDetail?.areaName.orEmpty(),
        zoneName = ticketDetail?.zoneName.orEmpty(),
        zoneId = ticketDetail?.zoneId.orEmpty(),
        targetZoneName = ticketDetail?.targetZoneName.orEmpty(),
        targetZoneId = ticketDetail?.targetZoneId.orEmpty(),
        ticketHolderFullName = ticketDetail?.holder.orEmpty(),
        ticketHolderDateOfBirth = ticketDetail?.dateOfBirth.orEmpty(),
        ticketHolderGender = ticketDetail?.gender.orEmpty(),
        vatRate = order.vatRate ?: 0.0,
        tariffAreas = ticketDetail?.tariffAreas ?: emptyList(),
        routeAreas = relationAreas,
        eavCode = ticket.eavCode.orEmpty(),
        ciBoId = order.ciBoId ?: -1,
        tracking = tracking,
        usedQuota = ticketDetail?.usedQuota ?: -1,
        orderNumber = order.orderNumber,
        redeemedOn = ticketDetail?.redeemedOn?.let { ISO8601Formatter.parse(it) },
        validityModel = ticket.validityModel,
        ticketOnDeparture = ticketDetail?.ticketOnDeparture?.convert(),
        barcodeNameType = ticketDetail?.barcodeNameType ?: 0,
        ticketName = ticketDetail?.ticketName ?: ticket.ticketName ?: "",
        eavProductCode = ticket.ticketId ?: "",
        ticketId = ticketDetail?.id.toString(),
        orderTicketId = ticket.id.toString(),
        orderTicketDetailId = ticketDetail?.id.toString(),
        orderId = order.id.toString(),
        bookingDate = order.bookingDate,
        validFrom = dateRangeStart.orEmpty(),
        validTo = dateRangeEnd.orEmpty(),
        priceLevel = ticketDetail?.priceLevel ?: ticket.priceLevel ?: "",
        ticketClass = "${ticket.ticketClass ?: ""}",
        currency = order.currency,
        price = localPrice ?: 0.0,
        productType = order.productType.orEmpty(),
        tariff = ticket.tariff.orEmpty(),
        productNumber = ticketDetail?.productNumber ?: ticket.productNumber ?: "",
        canceled = ticket.refunded ?: false,
        refunded = ticket.canceled ?: false,
        ticketType = "${ticket.ticketType?.ordinal ?: ""}",
        aboSubType = (ticket.aboSubType ?: AboSubType.Unknown).ordinal,
        authorizationNumber = authorizationNumber,
        orderStatus = order.orderStatus.ordinal,
        paymentMethod = order.paymentMethod.ordinal,
        activationFrom = ticket.activationFrom?.let { ISO8601Formatter.parse(it) },
        activationUntil = ticket.activationUntil?.let { ISO8601Formatter.parse(it) },
        validityShort = ticketDetail?.validityShort,
        validityLong = ticketDetail?.validityLong,
        journey = ticket.journey,
    )
}

/**
 * Builds the zone list in a fixed order: the origin zone first, then every via zone sorted by
 * property key, then the target zone. Each property value is split on ";", where the first part is
 * the id and the optional second part is the name.
 */
fun PersonalizationTicket.toExternalMyTicket(): ExternalMyTicket {
    val routeAreas = mutableListOf<RelationArea>()

    // Only the first property keyed "originZone" is used; split always returns at least one
    // element, so first() cannot fail.
    ticketProperties.firstOrNull { x -> x.key == "originZone" }?.value?.split(";")?.let { property ->
        routeAreas.add(RelationArea(id = property.first(), name = if (property.size > 1) property[1] else null))
    }

    // Properties with a null key are dropped, because the startsWith check falls back to false.
    ticketProperties
        .filter { x -> x.key?.startsWith("viaZone") ?: false }
        .sortedBy { it.key }
        .forEach { property ->
            property
                .value
                ?.split(";")
                ?.let { zone ->
                    routeAreas.add(
                        RelationArea(
                            id = zone.first(),
                            name = if (zone.size > 1) zone[1] else null,
                        ),
                    )
                }
        }

    // A missing target zone property simply adds nothing, just like a missing origin.
    ticketProperties.firstOrNull { x -> x.key == "targetZone" }?.value?.split(";")?.let { property ->
        routeAreas.add(RelationArea(id = property.first(), name = if (property.size > 1) property[1] else null))
    }

    // An empty zone list is passed as null; missing dates become "" after ISO8601 formatting is
    // skipped.
    return ExternalMyTicket(
        userId = userId.toString(),
        ticketId = id?.toString() ?: "",
        bookingDate = created?.let { formatter -> ISO8601Formatter.format(formatter) } ?: "",
        tariff = tariff.orEmpty(),
        priceLevel = priceLevel.orEmpty(),
        ticketClass = key.orEmpty(),
        areaNumber = areaNumber.orEmpty(),
        zones = if (routeAreas.isEmpty()) null else routeAreas,
        validFrom = validFrom?.let { date -> ISO8601Formatter.format(date) } ?: "",
        validTo = validUntil?.let { date -> ISO8601Formatter.format(date) } ?: "",
        ticketName = name ?: "",
    )
}

/**
 * Gives a nullable ticket detail a non-null price: a null detail costs 0.0, and the currency is
 * passed along only when it is set.
 */
val TicketDetail?.price: Price
    get() =
        when {
            this == null -> Price(0.0)
            currency != null -> Price(priceBrutto, currency)
            else -> Price(priceBrutto)
        }
