/*
 * Models one date/time choice on a ticket product, which is serialised through
 * kotlinx.serialization with each DateTime field in ISO 8601 form. The Type value drives how the
 * stored fields are read. orderDateTime picks or builds the value used for an order.
 * isDateTimeInLimits checks actualData against whichever bounds that type honours. The companion
 * factories fill in the fields that suit each type, and setEarliestDateTime keeps actualData from
 * sitting before a newly raised lower bound.
 */
package net.belteria.ticketing

import net.belteria.common.util.DateTime
import net.belteria.common.util.ISO8601DateTimeSerializer
import kotlinx.serialization.Serializable

/**
 * The fields marked var (isEnabled, fixedTime, fixedDate, earliestDate, actualData) can change
 * after construction, so equals and hashCode of this data class follow those changes.
 */
@Serializable
data class DateTimeProductOption(
    override val optionKey: String = key,
    override val optionSubType: String = "",
    val type: Type = Type.DATE_TIME,
    override val isVisible: Boolean = true,
    override val isFixed: Boolean = false,
    override val isOptional: Boolean = false,
    override var isEnabled: Boolean = true,
    @Serializable(with = ISO8601DateTimeSerializer::class)
    val initialData: DateTime? = null,
    @Serializable(with = ISO8601DateTimeSerializer::class)
    var fixedTime: DateTime? = null,
    @Serializable(with = ISO8601DateTimeSerializer::class)
    var fixedDate: DateTime? = null,
    @Serializable(with = ISO8601DateTimeSerializer::class)
    var earliestDate: DateTime? = null,
    @Serializable(with = ISO8601DateTimeSerializer::class)
    val latestDate: DateTime? = null,
    @Serializable(with = ISO8601DateTimeSerializer::class)
    val earliestTime: DateTime? = null,
    @Serializable(with = ISO8601DateTimeSerializer::class)
    val latestTime: DateTime? = null,
    @Serializable(with = ISO8601DateTimeSerializer::class)
    var actualData: DateTime? = null,
) : ProductOptionInternal {

    override fun getActualDataAny(): Any? = actualData

    /**
     * The unchecked cast accepts null, but any non-null value that is not a DateTime throws
     * ClassCastException here.
     */
    override fun setActualDataAny(value: Any?) {
            actualData = value as DateTime?
        }

    override fun getInitialDataAny(): Any? = initialData

    /**
     * Recomputed on every read. The entered types return actualData, so they give null until it is
     * set. FIXED_NOW and FIXED_DATE_TIME ignore actualData.
     */
    internal val orderDateTime: DateTime?
        get() {
            return when (type) {
                Type.WEEK, Type.DATE_TIME, Type.FIXED_TIME, Type.FIXED_DATE, Type.MONTH_YEAR -> actualData
                // Constructs a new DateTime() on each read, so repeated reads need not give the
                // same value.
                Type.FIXED_NOW -> DateTime()
                // Combines the calendar day of fixedDate with the hour and minute of fixedTime.
                // For example, day 5 of month 3 with a time of 14:30 gives day 5 of month 3 at
                // 14:30. Both fields must be non-null, or the !! operator throws
                // NullPointerException.
                Type.FIXED_DATE_TIME -> DateTime(
                    fixedDate!!.year,
                    fixedDate!!.month,
                    fixedDate!!.day,
                    fixedTime!!.hour,
                    fixedTime!!.minute
                )
            }
        }

    /**
     * Returns false when actualData is null, for every type. Equal values pass every bound, so the
     * limits are inclusive.
     */
    internal fun isDateTimeInLimits(): Boolean {
        val actual: DateTime
        // run is inline, so the return inside it exits isDateTimeInLimits itself and not just the
        // lambda.
        run {
            val ad = actualData
            if (ad != null) {
                actual = ad
            } else {
                return false
            }
        }
        val earliest: DateTime? = earliestDate
        val latest: DateTime? = latestDate

        // Date bounds apply only to DATE_TIME, FIXED_TIME and FIXED_DATE_TIME, and compare just
        // the date() part, so the time of day has no effect here.
        if (type in arrayOf(Type.DATE_TIME, Type.FIXED_TIME, Type.FIXED_DATE_TIME)) {
            if (earliest != null && earliest.date() > actual.date()) {
                return false
            }
        }
        if (type in arrayOf(Type.DATE_TIME, Type.FIXED_TIME, Type.FIXED_DATE_TIME)) {
            if (latest != null && latest.date() < actual.date()) {
                return false
            }
        }
        // Time bounds apply to DATE_TIME, FIXED_DATE and FIXED_DATE_TIME, and compare only time().
        // FIXED_TIME skips them, and WEEK and FIXED_NOW pass any non-null actualData.
        if (type in arrayOf(Type.DATE_TIME, Type.FIXED_DATE, Type.FIXED_DATE_TIME)) {
            if (earliestTime != null) {
                if (earliestTime.time() > actual.time()) {
                    return false
                }
            }
        }
        if (type in arrayOf(Type.DATE_TIME, Type.FIXED_DATE, Type.FIXED_DATE_TIME)) {
            if (latestTime != null) {
                if (latestTime.time() < actual.time()) {
                    return false
                }
            }
        }
        // MONTH_YEAR reuses earliestDate and latestDate at month granularity. The fixed-width
        // strings sort like dates, because the year digits come first. For example, month 12 of
        // one year is less than month 01 of the next year.
        if(type == Type.MONTH_YEAR){
            // Compared as "yyyyMM" strings
            val yearMon = actual.format("yyyyMM")
            if(earliest != null){
                val lowerEarliestYearMon = earliest.format("yyyyMM")
                if(lowerEarliestYearMon > yearMon){
                    return false
                }
            }
            if(latest != null){
                val lowerLatestYearMon = latest.format("yyyyMM")
                if(lowerLatestYearMon < yearMon){
                    return false
                }
            }

        }
        return true
    }

    /**
     * Raises the lower date bound. If actualData is already set and falls before dt, it is moved
     * up to dt. A null actualData stays null, and latestDate is not checked.
     */
    internal fun setEarliestDateTime(dt: DateTime) {
        earliestDate = dt
        val ad = actualData
        if (ad != null && ad < dt) {
            actualData = dt
        }
    }

    enum class Type {
        DATE_TIME, MONTH_YEAR, FIXED_TIME, FIXED_DATE, FIXED_DATE_TIME, FIXED_NOW,WEEK
    }

    companion object {

        /**
         * Default optionKey used by the constructor and by every factory.
         */
        const val key = "DateTime"

        /**
         * Marked isFixed. It needs no stored value, because orderDateTime builds one on each read.
         */
        internal fun createFixedNow(key: String = DateTimeProductOption.key, isVisible: Boolean = true) = DateTimeProductOption(
            optionKey = key,
            type = Type.FIXED_NOW,
            isFixed = true,
            isVisible = isVisible,
            actualData = null
        )

        /**
         * The caller picks the value later through setActualDataAny. Until then actualData is
         * null, so isDateTimeInLimits returns false.
         */
        internal fun createDateAndTime(
            key: String = DateTimeProductOption.key,
            isVisible: Boolean = true,
            initialDateTime: DateTime? = null,
            earliestDate: DateTime? = null,
            latestDate: DateTime? = null,
            earliestTime: DateTime? = null,
            latestTime: DateTime? = null,
            isEnabled: Boolean = true
        ) = DateTimeProductOption(
            optionKey = key,
            type = Type.DATE_TIME,
            isVisible = isVisible,
            initialData = initialDateTime,
            earliestDate = earliestDate,
            latestDate = latestDate,
            earliestTime = earliestTime,
            latestTime = latestTime,
            isEnabled = isEnabled
        )

        /**
         * Only earliestDate and latestDate constrain this type, and they are compared by year and
         * month.
         */
        internal fun createMonthAndYear(
            key: String = DateTimeProductOption.key,
            isVisible: Boolean = true,
            fixedTime: DateTime,
            initialDateTime: DateTime? = null,
            earliestDate: DateTime? = null,
            latestDate: DateTime? = null,
            actualData: DateTime? = null,
            isEnabled: Boolean = true
        ) = DateTimeProductOption(
            optionKey = key,
            type = Type.MONTH_YEAR,
            isVisible = isVisible,
            initialData = initialDateTime,
            fixedTime = fixedTime,
            earliestDate = earliestDate,
            latestDate = latestDate,
            actualData = actualData,
            isEnabled = isEnabled
        )

        /**
         * isDateTimeInLimits applies none of the given date bounds to WEEK; it only rejects a null
         * actualData.
         */
        internal fun createWeek(
            key: String = DateTimeProductOption.key,
            isVisible: Boolean = true,
            fixedTime: DateTime,
            initialDateTime: DateTime? = null,
            earliestDate: DateTime? = null,
            latestDate: DateTime? = null,
            actualData: DateTime? = null,
            isEnabled: Boolean = true
        ) = DateTimeProductOption(
            optionKey = key,
            type = Type.WEEK,
            isVisible = isVisible,
            initialData = initialDateTime,
            fixedTime = fixedTime,
            earliestDate = earliestDate,
            latestDate = latestDate,
            actualData = actualData,
            isEnabled = isEnabled
        )

        /**
         * Only date bounds are accepted here, matching the checks isDateTimeInLimits runs for
         * FIXED_TIME.
         */
        internal fun createFixedTime(
            key: String = DateTimeProductOption.key,
            fixedTime: DateTime,
            isVisible: Boolean = true,
            initialDateTime: DateTime? = null,
            earliestDate: DateTime? = null,
            latestDate: DateTime? = null,
            isEnabled: Boolean = true
        ) = DateTimeProductOption(
            optionKey = key,
            type = Type.FIXED_TIME,
            isVisible = isVisible,
            fixedTime = fixedTime,
            initialData = initialDateTime,
            earliestDate = earliestDate,
            latestDate = latestDate,
            isEnabled = isEnabled

        )

        /**
         * Only time bounds are accepted, matching the FIXED_DATE checks. isEnabled keeps the
         * constructor default of true.
         */
        internal fun createFixedDate(
            key: String = DateTimeProductOption.key,
            fixedDate: DateTime,
            isVisible: Boolean = true,
            initialDateTime: DateTime? = null,
            earliestTime: DateTime? = null,
            latestTime: DateTime? = null
        ) = DateTimeProductOption(
            optionKey = key,
            type = Type.FIXED_DATE,
            isVisible = isVisible,
            fixedDate = fixedDate,
            initialData = initialDateTime,
            earliestTime = earliestTime,
            latestTime = latestTime
        )

        /**
         * Unlike the other factories, isEnabled defaults to false here. orderDateTime ignores
         * actualData for this type, but isDateTimeInLimits still checks actualData.
         */
        internal fun createFixedDateAndTime(
            key: String = DateTimeProductOption.key,
            fixedDate: DateTime,
            fixedTime: DateTime,
            earliestDate: DateTime? = null,
            latestDate: DateTime? = null,
            actualData: DateTime? = null,
            isVisible: Boolean = true,
            isEnabled: Boolean = false

        ) = DateTimeProductOption(
            optionKey = key,
            type = Type.FIXED_DATE_TIME,
            isVisible = isVisible,
            isFixed = true,
            fixedDate = fixedDate,
            fixedTime = fixedTime,
            earliestDate = earliestDate,
            latestDate = latestDate,
            actualData = actualData,
            isEnabled = isEnabled
        )
    }
}
