/*
 * Maps integer codes to providers by declaration order: 0 is Logpay, 1 is Paypal.
 */
package net.belteria.ticketing.api

enum class CreateGuestOrderProvider {
    Logpay, Paypal;

    companion object {
        /**
         * Values with no matching ordinal throw NoSuchElementException.
         */
        fun fromInt(value: Int)= CreateGuestOrderProvider.entries.first { it.ordinal == value }
    }
}
