/*
 * Turns a product's JSON options object into typed product option objects for a ticket sale. Most
 * methods read one key of `optionsJson`. They return null when that key is missing or its form is
 * not handled, and otherwise build an option whose visibility is the negation of a
 * "Hidden"/"hidden" boolean flag. A JSON null under a key usually yields a default or hidden
 * option rather than no option. The passenger count, passenger type and price level methods also
 * take the child product blueprints and derive the selectable values from them. The class holds no
 * state, so the methods can be called in any order and any number of times.
 */
package net.belteria.ticketing.generators.productoptions

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonPrimitive

import net.belteria.common.util.DateTime
import net.belteria.common.util.ISO8601Formatter
import net.belteria.ticketing.AreaChoiceProductOption
import net.belteria.ticketing.AuthorizationPermissionProductionOption
import net.belteria.ticketing.DateTimeProductOption
import net.belteria.ticketing.EndStopProductOption
import net.belteria.ticketing.LicensePlateProductOption
import net.belteria.ticketing.OriginStopTariffAuthorityAssignedIdProductOption
import net.belteria.ticketing.OriginZoneIdProductOption
import net.belteria.ticketing.OriginZoneNameProductOption
import net.belteria.ticketing.PassengerCountProductOption
import net.belteria.ticketing.PassengerInfoProductOption
import net.belteria.ticketing.PassengerTypeProductOption
import net.belteria.ticketing.PriceLevel
import net.belteria.ticketing.PriceLevelCodeProductOption
import net.belteria.ticketing.PriceLevelProductionOption
import net.belteria.ticketing.ProductNumberProductOption
import net.belteria.ticketing.ProductOption
import net.belteria.ticketing.RelationIdProductInstanceProductionOption
import net.belteria.ticketing.RelationIdStopZoneProductionOption
import net.belteria.ticketing.RelationIdTariffAreaProductOption
import net.belteria.ticketing.RelationIdTicketProductProductOption
import net.belteria.ticketing.RelationIdTicketTypeProductionOption
import net.belteria.ticketing.RelationIdValueProductionOption
import net.belteria.ticketing.RequiredTicketClassProductOption
import net.belteria.ticketing.RequiredTicketNumberProductOption
import net.belteria.ticketing.RouteAreasProductOption
import net.belteria.ticketing.StartStopProductOption
import net.belteria.ticketing.TargetZoneIdProductOption
import net.belteria.ticketing.TargetZoneNameProductOption
import net.belteria.ticketing.TicketClass
import net.belteria.ticketing.TicketManager
import net.belteria.ticketing.ValidUntilProductOption
import net.belteria.ticketing.blueprint.Authorization
import net.belteria.ticketing.blueprint.ChildProductBlueprint
import net.belteria.ticketing.data.RelationArea
import net.belteria.ticketing.extension.add
import net.belteria.ticketing.extension.lastMonday
import net.belteria.ticketing.extension.toStringMap

/**
 * Stateless; each method depends only on its arguments and the current time.
 */
class ProductOptionGenerator {

    companion object {
        /**
         * The tariff argument is ignored and a new generator is returned on every call.
         */
        fun getGenerator(tariff: String?): ProductOptionGenerator {
            // every tariff gets the same generator
            return ProductOptionGenerator()
        }
    }

    /**
     * Needs no JSON: document types come from the authorization, or are null when no authorization
     * is given, and the option starts with no actual data.
     */
    fun generateAuthorizationRequiredOption(authorization: Authorization? = null): AuthorizationPermissionProductionOption {
        return AuthorizationPermissionProductionOption(actualData = null, documentTypes = authorization?.documentTypes)
    }

    /**
     * Chooses one of four kinds of date picker. A non-empty Values list wins and gives a fixed,
     * disabled date. Otherwise PreSale "now" gives a fixed "now" option. Otherwise the Type string
     * picks month, week, date or a free date and time. isExternal drops the earliest date (today)
     * and the pre-sale upper limit for every kind except week.
     */
    fun generateDateTimeOption(optionsJson: JsonObject, isExternal: Boolean): DateTimeProductOption? {
        // A missing ValidFrom, or one that is not an object, means no date option at all.
        val validFrom = optionsJson["ValidFrom"] as? JsonObject ?: return null
        // A Hidden value that is not a boolean makes `.boolean` throw instead of falling back to
        // false.
        val hidden: Boolean = (validFrom["Hidden"] ?: validFrom["hidden"])?.jsonPrimitive?.boolean ?: false
        var preSaleDays: Int? = null
        var allowedNow = false
        if (validFrom.containsKey("PreSale")) {
            // Every "d" is stripped before parsing, so "7d" gives 7. "now" does not parse and
            // leaves preSaleDays null.
            preSaleDays = validFrom["PreSale"]!!.jsonPrimitive.content.replace("d", "").toIntOrNull()
            // Only the exact content "now" enables the fixed-now branch below; "7d" leaves it
            // false.
            allowedNow = validFrom["PreSale"]!!.jsonPrimitive.content == "now"
        }
        var allowedRangeType: String? = null
        if (validFrom.containsKey("Type")) {
            allowedRangeType = validFrom["Type"]!!.jsonPrimitive.content
        }
        var validToTime: DateTime? = null
        // A Values entry that is present but not an array makes this cast throw.
        val values: JsonArray? = (validFrom["Values"] ?: validFrom["values"]) as JsonArray?
        if (values?.isNotEmpty() == true) {
            // Only the first entry is read, and it must be an object with a Value parseable as ISO
            // 8601, or the casts and `!!` throw.
            val value = values.first() as JsonObject
            validToTime = ISO8601Formatter.parse(value["Value"]!!.jsonPrimitive.content)!!

            return DateTimeProductOption.createFixedDateAndTime(
                fixedTime = validToTime,
                fixedDate = validToTime,
                earliestDate = validToTime,
                isVisible = !hidden,
                isEnabled = false
            )
        } else if (allowedNow) {
            // Reached only when Values is missing or empty and PreSale is "now"; any Type is then
            // ignored.
            return DateTimeProductOption.createFixedNow(isVisible = !hidden)
        } else {
            // An unknown or missing Type falls through to the free date and time picker.
            return when (allowedRangeType) {
                "month" ->
                    DateTimeProductOption.createMonthAndYear(
                        isVisible = !hidden,
                        fixedTime = DateTime(hour = 0, minute = 0),
                        earliestDate = if (isExternal) null else DateTime(),
                        latestDate = if (!isExternal && preSaleDays != null) DateTime().add(preSaleDays) else null
                    )
                "week" -> {
                    // The week option is anchored on the Monday from `lastMonday`, which serves as
                    // earliest, initial and actual value. The optional limit is that Monday
                    // shifted by preSaleDays, and isExternal does not affect it.
                    val monday = DateTime().lastMonday()
                    DateTimeProductOption.createWeek(
                        isVisible = !hidden,
                        fixedTime = DateTime(hour = 0, minute = 0),
                        initialDateTime = monday,
                        earliestDate = monday,
                        latestDate = if (preSaleDays != null) monday.add(preSaleDays) else null,
                        actualData = monday
                    )
                }
                "date" ->
                    DateTimeProductOption.createFixedTime(
                        fixedTime = DateTime(hour = 0, minute = 0),
                        isVisible = !hidden,
                        earliestDate = if (isExternal) null else DateTime(),
                        latestDate = if (!isExternal && preSaleDays != null) DateTime().add(preSaleDays) else null
                    )
                else ->
                    DateTimeProductOption.createDateAndTime(
                        isVisible = !hidden,
                        earliestDate = if (isExternal) null else DateTime(),
                        latestDate = if (!isExternal && preSaleDays != null) DateTime(DateTime().year, DateTime().month, DateTime().day, 23, 59).add(preSaleDays) else null
                    )
            }
        }
    }

    /**
     * Only an object with Type "textinput" gives an option that can be shown or hidden. Any other
     * Type gives null, a JSON null gives a default option, and a missing key or a primitive gives
     * null.
     */
    fun generateLicensePlateOption(optionsJson: JsonObject): LicensePlateProductOption? {
        return when (val json = optionsJson["LicensePlate"]) {
            is JsonObject -> {
                val hidden: Boolean = (json["Hidden"] ?: json["hidden"])?.jsonPrimitive?.boolean ?: false
                val type: String? = json["Type"]?.jsonPrimitive?.content
                return when (type) {
                    "textinput" -> LicensePlateProductOption(isVisible = !hidden)
                    else -> null
                }
            }
            is JsonNull -> LicensePlateProductOption()
            else -> null
        }
    }

    /**
     * Unlike the destination stop, any present non-object value, including JSON null or a
     * primitive, yields a default option; only a missing key gives null.
     */
    fun generateOriginStopOption(optionsJson: JsonObject, isEnabledFromStart: Boolean = true): StartStopProductOption? {
        return when (val json = optionsJson["OriginStop"]) {
            is JsonObject -> {
                val type: String? = json["Type"]?.jsonPrimitive?.content
                val hidden: Boolean = (json["Hidden"] ?: json["hidden"])?.jsonPrimitive?.boolean ?: false
                // Filter must be an object or absent; any other value makes the cast throw. An
                // absent Filter becomes an empty map.
                val filter = (json["Filter"] as JsonObject?)?.toStringMap() ?: emptyMap()

                return StartStopProductOption(
                    isVisible = !hidden,
                    isEnabled = isEnabledFromStart,
                    filter = filter,
                    type = type
                )
            }
            // The `null` case is the Kotlin null returned for a missing key, not a JSON null.
            null -> null
            else -> StartStopProductOption()
        }
    }

    /**
     * A JSON null yields a default option. A primitive, an array or a missing key yields null.
     */
    fun generateDestinationStopOption(optionsJson: JsonObject, isEnabledFromStart: Boolean = true): EndStopProductOption? {
        return when (val json = optionsJson["DestinationStop"]) {
            is JsonObject -> {
                val hidden: Boolean = (json["Hidden"] ?: json["hidden"])?.jsonPrimitive?.boolean ?: false
                val filter = (json["Filter"] as JsonObject?)?.toStringMap() ?: emptyMap()
                return EndStopProductOption(
                    isVisible = !hidden,
                    isEnabled = isEnabledFromStart,
                    filter = filter
                )
            }
            is JsonNull -> EndStopProductOption()
            else -> null
        }
    }

    /**
     * Key presence alone decides: even a JSON null gives a visible option. A non-null value that
     * is not an object makes the cast throw.
     */
    fun generateOriginStopTariffAuthorityAssignedIdOption(optionsJson: JsonObject): OriginStopTariffAuthorityAssignedIdProductOption? {
        val entry = "OriginStopTariffAuthorityAssignedId"
        return if (optionsJson.containsKey(entry)) {
            // A JSON null is turned into Kotlin null first, so the hidden lookups below fall back
            // to false.
            val json = optionsJson[entry]?.takeUnless { it is JsonNull } as JsonObject?
            val hidden: Boolean = (json?.get("Hidden") ?: json?.get("hidden"))?.jsonPrimitive?.boolean ?: false
            OriginStopTariffAuthorityAssignedIdProductOption(isVisible = !hidden)
        } else {
            null
        }
    }

    /**
     * A JSON null gives a hidden but still enabled option.
     */
    fun generateOriginZoneIdOption(optionsJson: JsonObject, isEnabledFromStart: Boolean = true): OriginZoneIdProductOption? {
        return when (val json = optionsJson["OriginZoneId"]) {
            is JsonObject -> {
                val hidden: Boolean = (json["Hidden"] ?: json["hidden"])?.jsonPrimitive?.boolean ?: false
                OriginZoneIdProductOption(isVisible = !hidden, isEnabled = isEnabledFromStart)
            }
            is JsonNull -> OriginZoneIdProductOption(isVisible = false, isEnabled = isEnabledFromStart)
            else -> null
        }
    }

    /**
     * A JSON null gives a hidden option, the same as for the zone id.
     */
    fun generateOriginZoneNameOption(optionsJson: JsonObject, isEnabledFromStart: Boolean = true): OriginZoneNameProductOption? {
        return when (val json = optionsJson["OriginZoneName"]) {
            is JsonObject -> {
                val hidden: Boolean = (json["Hidden"] ?: json["hidden"])?.jsonPrimitive?.boolean ?: false
                OriginZoneNameProductOption(isVisible = !hidden, isEnabled = isEnabledFromStart)
            }
            is JsonNull -> OriginZoneNameProductOption(isVisible = false, isEnabled = isEnabledFromStart)
            else -> null
        }
    }

    /**
     * Only the presence of "Persons" is checked; its value is never read.
     */
    fun generatePassengerCountOption(optionsJson: JsonObject, childProducts: List<ChildProductBlueprint>?, preSelect: Boolean = true): PassengerCountProductOption? {
        if (!optionsJson.containsKey("Persons")) {
            return null
        }
        // Takes the first persons entry of each child, removes duplicates and sorts. For example,
        // children with persons [2], [1, 3], [2] and an empty list give [1, 2].
        val allowedPersons = (childProducts ?: emptyList()).filter { it.persons.isNullOrEmpty().not() }.map { it.persons?.first() }.filterNotNull().distinct().sorted()
        var value: Int? = null
        // A single allowed count is always preselected, even when preSelect is false. With no
        // counts the value stays null.
        if (allowedPersons.size == 1 || preSelect) {
            value = allowedPersons.firstOrNull()
        }
        return PassengerCountProductOption(actualData = value, availableNumberOfPassengers = allowedPersons)
    }

    fun generatePassengerTypeOption(optionsJson: JsonObject, childProducts: List<ChildProductBlueprint>?, preSelect: Boolean = true): PassengerTypeProductOption? {
        if (!optionsJson.containsKey("PassengerType")) {
            return null
        }
        // The first passenger type of each child is used, in first-seen order and not sorted.
        // preSelect is ignored, so the first type is always chosen. Null childProducts give an
        // empty list and a null value.
        val allowedPersonTypes = (childProducts?.mapNotNull { it.passengerType?.firstOrNull() })?.distinct()
        val value = allowedPersonTypes?.firstOrNull()
        return PassengerTypeProductOption(actualData = value, availableTypes = allowedPersonTypes ?: emptyList())
    }

    // PriceLevel
    fun generatePriceLevelOption(
        optionsJson: JsonObject,
        childProducts: List<ChildProductBlueprint>?,
        priceLevelMapper: ((ChildProductBlueprint) -> PriceLevel?)? = null,
        preSelect: Boolean = true
    ): PriceLevelProductionOption? {
        // Any value under PriceLevel, even a JSON null, lets the option be built.
        val priceLevelJson = optionsJson["PriceLevel"] ?: return null
        // The default mapper turns one level code into a level named by the translated short
        // description. Two entries become code and name, with a null name becoming "". Any other
        // count maps to nothing. A null first entry makes `!!` throw.
        val mapper: (ChildProductBlueprint) -> PriceLevel? = priceLevelMapper ?: {
            val priceLevels = it.priceLevels ?: emptyList()
            when (priceLevels.count()) {
                1 -> PriceLevel(priceLevels.first()!!, TicketManager.parseTranslatedText(it.shortDescription))
                2 -> PriceLevel(priceLevels.first()!!, priceLevels.last() ?: "")
                else -> null
            }
        }
        // Children that map to null are dropped, and equal levels are merged by equals.
        val allowedLevels = (childProducts ?: emptyList()).mapNotNull(mapper).distinct()
        // Only the capitalised "Hidden" is read here, and a non-boolean value counts as not hidden
        // instead of throwing.
        val hidden: Boolean = priceLevelJson is JsonObject && priceLevelJson["Hidden"]?.jsonPrimitive?.booleanOrNull == true
        var value: PriceLevel? = null
        if (allowedLevels.size == 1 || preSelect) {
            value = allowedLevels.firstOrNull()
        }

        return PriceLevelProductionOption(isVisible = !hidden, availablePriceLevels = allowedLevels, actualData = value)
    }

    fun generatePriceLevelCodeOption(optionsJson: JsonObject): PriceLevelCodeProductOption? {
        return if (optionsJson.containsKey("PriceLevelCode")) {
            // Whatever value is stored under the key, the price level code option is always
            // hidden.
            PriceLevelCodeProductOption(isVisible = false)
        } else {
            null
        }
    }

    fun generateProductNumberOption(optionsJson: JsonObject): ProductNumberProductOption? {
        // JsonNull is itself a JsonPrimitive, so its branch must come before the primitive branch,
        // or a JSON null would become a fixed value with content "null".
        return when (val json = optionsJson["ProductNumber"]) {
            is JsonObject -> {
                // TODO: there can be more than 1 item in the list
                val hidden: Boolean = (json["Hidden"] ?: json["hidden"])?.jsonPrimitive?.boolean ?: false
                val valuesArray = json["Values"] as? JsonArray
                // Only the first Values entry's Value is used; a missing or non-object entry
                // leaves the data null.
                val firstValue = (valuesArray?.firstOrNull() as? JsonObject)?.get("Value")?.jsonPrimitive?.content
                ProductNumberProductOption(actualData = firstValue, initialData = firstValue, isVisible = !hidden)
            }
            is JsonNull -> {
                ProductNumberProductOption(isVisible = false)
            }
            is JsonPrimitive -> {
                val value = json.content
                // A bare primitive is taken as a fixed, hidden product number; for example "123"
                // becomes both actual and initial data.
                ProductNumberProductOption(actualData = value, initialData = value, isFixed = true, isVisible = false)
            }
            else -> null
        }
    }

    /**
     * The Type, or lower-case "type", string picks the relation option class. A missing or unknown
     * type, or a JSON null under the key, gives null.
     */
    fun generateRelationIdOption(optionsJson: JsonObject): ProductOption? {
        val relationTag = "RelationId"
        if (!optionsJson.containsKey(relationTag)) {
            return null
        }
        val relationJson = optionsJson[relationTag]?.takeUnless { it is JsonNull } as JsonObject?
        val type = (relationJson?.get("Type") ?: relationJson?.get("type"))?.jsonPrimitive?.content
        val ticketType = (relationJson?.get("TicketType") ?: relationJson?.get("tickettype"))?.jsonPrimitive?.content
        // Parameters is read only under the capitalised key, and a non-object value makes the cast
        // throw.
        val parameters = (relationJson?.get("Parameters") as JsonObject?)
        val hidden: Boolean = (relationJson?.get("Hidden") ?: relationJson?.get("hidden"))?.jsonPrimitive?.boolean ?: false
        // Values is used only by the "value" type; Hidden likewise affects only that type.
        val values = (relationJson?.get("Values") ?: relationJson?.get("values")) as JsonArray?
        return when (type) {
            "stopzone" -> RelationIdStopZoneProductionOption(isFixed = false)
            "tariffarea" -> RelationIdTariffAreaProductOption(isFixed = false)
            "ticketproduct" -> RelationIdTicketProductProductOption(isFixed = false, parameters = parameters?.toStringMap())
            "productinstance" -> RelationIdProductInstanceProductionOption(isFixed = false)
            "tickettype" -> RelationIdTicketTypeProductionOption(isFixed = false, type = ticketType ?: "")
            "value" -> {
                // Each object in Values becomes an area, with a missing Value turned into "".
                // Non-object entries are skipped, and the first area is preselected.
                val areas = ArrayList<RelationArea>()
                values?.forEach { json ->
                    if (json is JsonObject) {
                        val value = json["Value"]?.jsonPrimitive?.content
                        val name = json["Name"]?.jsonPrimitive?.content
                        areas.add(RelationArea(value ?: "", name))
                    }
                }
                RelationIdValueProductionOption(isVisible = !hidden, isFixed = true, actualData = areas.firstOrNull(), availableDataList = areas)
            }
            else -> null
        }
    }

    /**
     * A key that is present but holds a JSON null still gives a visible option with no ticket
     * classes.
     */
    fun generateRequiredTicketClassOption(optionsJson: JsonObject): RequiredTicketClassProductOption? {
        val requiredTicketTag = "RequiredTicketClass"
        if (!optionsJson.containsKey(requiredTicketTag)) {
            return null
        }
        val requiredTicketJson = optionsJson[requiredTicketTag]?.takeUnless { it is JsonNull } as JsonObject?
        val hidden: Boolean = (requiredTicketJson?.get("Hidden") ?: requiredTicketJson?.get("hidden"))?.jsonPrimitive?.boolean ?: false
        val values = (requiredTicketJson?.get("Values") ?: requiredTicketJson?.get("values")) as JsonArray?
        val ticketClasses = mutableListOf<TicketClass>()
        values?.forEach { json ->
            if (json is JsonObject) {
                val value = json["Value"]?.jsonPrimitive?.content
                val name = json["Name"]?.jsonPrimitive?.content
                // TicketClass receives the name first and the value second, the reverse of the
                // JSON reading order.
                ticketClasses.add(TicketClass(name, value))
            }
        }
        return RequiredTicketClassProductOption(isVisible = !hidden, availableTicketClasses = ticketClasses)
    }

    /**
     * Only Type "textinput" gives an option. A JSON null, a missing Type or any other Type gives
     * null.
     */
    fun generateRequiredTicketNumberOption(optionsJson: JsonObject): RequiredTicketNumberProductOption? {
        val requiredTicketNumberTag = "RequiredTicketNumber"
        if (!optionsJson.containsKey(requiredTicketNumberTag)) {
            return null
        }
        val requiredTicketNumberJson = optionsJson[requiredTicketNumberTag]?.takeUnless { it is JsonNull } as JsonObject?
        val hidden: Boolean = (requiredTicketNumberJson?.get("Hidden") ?: requiredTicketNumberJson?.get("hidden"))?.jsonPrimitive?.boolean ?: false
        return when (requiredTicketNumberJson?.get("Type")?.jsonPrimitive?.content) {
            "textinput" -> RequiredTicketNumberProductOption(isVisible = !hidden)
            else -> null
        }
    }

    /**
     * Reads the "DestinationZoneId" key; a JSON null gives a hidden, possibly enabled option.
     */
    fun generateTargetZoneIdOption(optionsJson: JsonObject, isEnabledFromStart: Boolean = true): TargetZoneIdProductOption? {
        return when (val json = optionsJson["DestinationZoneId"]) {
            is JsonObject -> {
                val hidden: Boolean = (json["Hidden"] ?: json["hidden"])?.jsonPrimitive?.boolean ?: false
                TargetZoneIdProductOption(isVisible = !hidden, isEnabled = isEnabledFromStart)
            }
            is JsonNull -> TargetZoneIdProductOption(isVisible = false, isEnabled = isEnabledFromStart)
            else -> null
        }
    }

    /**
     * Mirrors the target zone id method, reading "DestinationZoneName" instead.
     */
    fun generateTargetZoneNameOption(optionsJson: JsonObject, isEnabledFromStart: Boolean = true): TargetZoneNameProductOption? {
        return when (val json = optionsJson["DestinationZoneName"]) {
            is JsonObject -> {
                val hidden: Boolean = (json["Hidden"] ?: json["hidden"])?.jsonPrimitive?.boolean ?: false
                TargetZoneNameProductOption(isVisible = !hidden, isEnabled = isEnabledFromStart)
            }
            is JsonNull -> TargetZoneNameProductOption(isVisible = false, isEnabled = isEnabledFromStart)
            else -> null
        }
    }

    /**
     * Any primitive, including a JSON null (caught first by the primitive branch), gives a default
     * passenger info option.
     */
    fun generateTicketHolderOption(optionsJson: JsonObject): PassengerInfoProductOption? {
        return when (val json = optionsJson["TicketHolder"]) {
            is JsonObject -> {
                val hidden: Boolean = (json["Hidden"] ?: json["hidden"])?.jsonPrimitive?.boolean ?: false
                // NumberOfPassengers defaults to 1 when missing, but a non-integer value makes
                // `.int` throw.
                val nrOfPassengers: Int = (json["NumberOfPassengers"])?.jsonPrimitive?.int ?: 1
                // Attributes must be an array of primitives; each entry's content is taken as a
                // string.
                val attributes: List<String>? = (json["Attributes"] as JsonArray?)?.map { it.jsonPrimitive.content }?.toList()
                PassengerInfoProductOption(isVisible = !hidden, numberOfPassengers = nrOfPassengers, attributes = attributes)
            }
            is JsonPrimitive -> PassengerInfoProductOption()
            is JsonNull -> PassengerInfoProductOption()
            else -> null
        }
    }

    /**
     * A JSON null gives a default option, while a primitive or a missing key gives null.
     */
    fun generateValidUntilOption(optionsJson: JsonObject): ValidUntilProductOption? {
        return when (val json = optionsJson["ValidUntil"]) {
            is JsonObject -> {
                val hidden: Boolean = (json["Hidden"] ?: json["hidden"])?.jsonPrimitive?.boolean ?: false
                ValidUntilProductOption(isVisible = !hidden)
            }
            is JsonNull -> ValidUntilProductOption()
            else -> null
        }
    }

    fun generateAreaChoiceProductOption(optionsJson: JsonObject): AreaChoiceProductOption? {
        return when (val json = optionsJson["AreaChoice"]) {
            is JsonObject -> {
                // TODO: there can be more than 1 item in the list
                val hidden: Boolean = (json["Hidden"] ?: json["hidden"])?.jsonPrimitive?.boolean ?: false
                val valuesArray = json["Values"] as? JsonArray
                val areaId = (valuesArray?.firstOrNull() as? JsonObject)?.get("Value")?.jsonPrimitive?.content
                // The area is marked fixed even when no Value was found and areaId is null.
                AreaChoiceProductOption(isVisible = !hidden, actualData = areaId, initialData = areaId, isFixed = true)
            }
            is JsonNull -> AreaChoiceProductOption(isVisible = false)
            else -> null
        }
    }

    /**
     * Same pattern as the zone options: an object honours Hidden, a JSON null gives a hidden
     * option, and anything else gives null.
     */
    fun generateRouteAreasProductOption(optionsJson: JsonObject): RouteAreasProductOption? {
        return when (val json = optionsJson["RouteAreas"]) {
            is JsonObject -> {
                val hidden: Boolean = (json["Hidden"] ?: json["hidden"])?.jsonPrimitive?.boolean ?: false
                RouteAreasProductOption(isVisible = !hidden)
            }
            is JsonNull -> RouteAreasProductOption(isVisible = false)
            else -> null
        }
    }
}
