package net.belteria.ticketing.data.shop

/** Where a ticket's validity lies against now. */
enum class MyTicketValidityState {
    /**
     * Validity has not started yet.
     */
    FUTURE,
    /**
     * Valid now.
     */
    ACTIVE,
    /**
     * Validity has ended.
     */
    HISTORIC,
}
