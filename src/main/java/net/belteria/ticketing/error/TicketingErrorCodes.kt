/*
 * Lists ticketing failures with fixed integer codes; only NotLoggedIn and BackendNotConfigured
 * supply a message, and the rest keep the blank default. TicketingError.fromErrorCode copies code
 * and msg into an error with the default tag.
 */
package net.belteria.ticketing.error

enum class TicketingErrorCodes(val code:Int, val msg:String = "") {
    InternalError(1),
    NotValidStop(2),
    ProductCorrupted(3),
    NoTicketAvailableWithTheID(4),
    NotValidCombination(5),
    NotValidTariff(6),
    TicketDetailsNotAvailable(7),
    NotLoggedIn(8, "User not logged in"),
    NotEnoughCredit(9),
    ProductNotPurchasable(10),
    NotMatchingProduct(11),
    NotDirectlyPurchasableProduct(12),
    StopIsNotMatchingThePriceLevel(13),
    AreaIsNotMatchingThePriceLevel(14),
    BackendNotConfigured(15, "ShopBackend not configured"),
    CheckForSubscriptionFailed(16),
    ProductNotPurchasableAtSelectedDateTime(17),
    InvalidResponse(18),
    MissingTicketEntitlement(19),
    NotAnActivationTicket(20),
    OutsideOfActivationInterval(21),
    TicketAlreadyActivated(22),
    OfflineActivationNotPossible(23),
    TicketEntitlementMissingAtSelectedDateTime(24),
    TicketEntitlementDifferentFileTypes(25),
    /**
     * Codes run 1 through 26 without gaps; each code is set explicitly and is one more than the
     * entry's ordinal, which starts at 0.
     */
    NotLoggedOutForGuestOrder(26),
}
