/*
 * Names product data form failures, each carrying a fixed integer code from 0 to 9.
 */
package net.belteria.ticketing.error

enum class ProductDataFormErrorCodes(val code: Int) {
     /**
      * Code 0 here, while TicketingErrorCodes.InternalError uses 1.
      */
     InternalError(0),
     NotValidEfaId(1),
     NoMatchingProduct(2),
     EmptyValidFromDate(3),
     EmptyPriceLevel(4),
     EmptyRelationArea(5),
     EmptyAreaNumber(6),
     UseQuotaIsLessThanOne(7),
     NotValidTariff(8),
     AreaRestrictionNotMet(9)

}
