package net.belteria.ticketing.http.model.shop

/** A flag with its bit in a mask. */
interface BitmaskValue {
    /**
     * The flag's bit, so several flags combine into one Int mask with or.
     */
    val value: Int
}
