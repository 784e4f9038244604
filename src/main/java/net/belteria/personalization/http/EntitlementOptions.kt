package net.belteria.personalization.http

/**
 * Defines select filter and expand options
 */
data class EntitlementOptions(
    /**
     * Decides which data table fields should be included in the response
     */
    var select: Set<Select> = mutableSetOf(
        Select.ID,
        Select.UserID,
        Select.Created,
        Select.Annotation,
        Select.EligibleUntil,
        Select.EligibleFrom,
        Select.Approved,
        Select.Usage
    ),
    /**
     * Restricts the response to only contain rows that meet the criteria.
     */
    var filter: MutableSet<Filter> = mutableSetOf(),
    /**
     * Includes additional data from the relation field in the response
     */
    var expand: MutableSet<String> = mutableSetOf("Ticket")
) {

    /**
     * One filter criterion; x is kept as a string, and the Int constructor converts numeric
     * operands with toString.
     */
    class Filter(
        val value: Value,
        val comparison: String,
        val x: String
    ) {

        /**
         * For example, Filter(Value.Usage, comparison, 3) stores x as "3".
         */
        constructor(value: Value, comparison: String, x: Int) : this(value, comparison, x.toString())

        enum class Value {
            Usage, ID
        }
    }

    /**
     * Document is the only field left out of the default select set, so it must be added
     * explicitly.
     */
    enum class Select {
        ID,
        UserID,
        Created,
        Annotation,
        EligibleUntil,
        EligibleFrom,
        Approved,
        Usage,
        Document
    }
}
