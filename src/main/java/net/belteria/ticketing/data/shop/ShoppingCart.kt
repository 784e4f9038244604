package net.belteria.ticketing.data.shop

import kotlinx.serialization.Serializable
import net.belteria.common.logger.Logging
import net.belteria.common.util.ISO8601Formatter
import net.belteria.ticketing.Product
import net.belteria.ticketing.jsonTicketingParserEncodingDefaults
import kotlin.math.max

/**
 * One logger shared by everything in this file, tagged "ShoppingCart".
 */
private val logger = Logging.logger("ShoppingCart")

/**
 * Class that manages all shopping cart (manipulation) operations.
 *
 */
@Serializable
class ShoppingCart {
    private val cartItems: MutableList<ShoppingCartItem> = mutableListOf()
    var voucher: Voucher? = null
        private set
    var totalPrice: Double = 0.0
        private set
    var totalDiscount: Double = 0.0
        private set

    fun applyVoucher(voucher: Voucher?) {
        this.voucher = voucher
        updateTotalPrice()
    }

    fun addToShoppingCart(item: ShoppingCartItem) {
        cartItems.add(item)
        updateTotalPrice()
    }

    /**
     * Totals are reset directly instead of recalculated, so the applied voucher stays set and is
     * used again on the next change.
     */
    fun clearShoppingCart() {
        cartItems.clear()
        totalPrice = 0.0
        totalDiscount = 0.0
    }

    fun removeItem(item: ShoppingCartItem) {
        // Removes every entry equal to the item, not only the first.
        cartItems.removeAll { cartItem -> cartItem == item }
        updateTotalPrice()
    }

    /**
     * Check if the EFA ID and tariff matches any existing item in the
     * cart. If you want to check if the ticket is within the validity
     * period of another ticket, use `hasProductDuringValidity`.
     */
    fun hasProduct(product: Product): Boolean {
        cartItems.forEach {
            val efaId = it.product.activeChildProduct?.efaId
            val productEfaId = product.activeChildProduct?.efaId
            // Two products without an active child product both give null here and therefore match
            // when their tariffs are equal.
            if (efaId == productEfaId &&
                it.product.tariff == product.tariff
            ) {
                return true
            }
        }

        return false
    }

    /**
     * Check if the EFA ID and tariff matches any existing item in the
     * cart, and if the date of validity matches.
     *
     * @return True if ticket matches a ticket in the cart, false
     * otherwise, especially if the main ticket detail has no valid from.
     */
    fun hasProductDuringValidity(product: Product): Boolean {
        // Returning early here avoids parsing a missing start time; the main ticket detail itself
        // must be non-null or this throws.
        if (product.mainTicketDetail!!.validFrom.isNullOrEmpty())     //we can't validate tickets with missing validFrom
            return false

        val productValidTime = ISO8601Formatter.parse(product.mainTicketDetail!!.validFrom!!)!!
        for (item in cartItems) {
            val efaId = item.product.activeChildProduct?.efaId
            val productEfaId = product.activeChildProduct?.efaId

            if (efaId == productEfaId &&
                item.product.tariff == product.tariff
            ) {
                val itemValidFromTime =
                        ISO8601Formatter.parse(item.product.mainTicketDetail!!.validFrom!!)
                val itemValidToTime =
                        ISO8601Formatter.parse(item.product.mainTicketDetail!!.validTo!!)

                //check if validity dates are within the validity date of the current product in cart
                if (productValidTime >= itemValidFromTime!! &&
                        productValidTime <= itemValidToTime!!
                ) {
                    return true
                }
            }
        }
        return false
    }

    fun isEmpty(): Boolean {
        return cartItems.isEmpty()
    }

    val shoppingCartItems: List<ShoppingCartItem>
        get() {
        // A copy is returned so callers cannot change the cart without the totals being
        // recalculated.
        return cartItems.toList()
    }

    /**
     * Recalculates the total price. Applies discount based on the voucher.
     */
    internal fun updateTotalPrice() {
        // Each line costs quantity times the active child product's total price, falling back to
        // the main ticket's gross price when no child price exists; e.g. 3 items at 2.5 add 7.5.
        val priceNoDiscount = shoppingCartItems.fold(0.0) {
            acc, item -> acc + (item.quantity.toDouble() *
                           (item.product.activeChildProduct?.price?.total
                                           ?: item.product.mainTicketDetail!!.priceBrutto))
        }
        val voucherType = this.voucher?.type
        when (voucherType) {
            Voucher.Type.Percentage4Cart,
            Voucher.Type.Percentage4User -> {
                logger.debug { "Applying percentage discount to shopping cart" }
                // Percentage of the whole cart, e.g. rate 10.0 on 40.0 gives a discount of 4.0 and
                // a price of 36.0.
                totalDiscount = ((voucher!!.discountRate / 100) * priceNoDiscount)
                totalPrice = priceNoDiscount - totalDiscount
            }
            Voucher.Type.Numeric,
            Voucher.Type.Numeric4User -> {
                logger.debug { "Applying absolute discount to shopping cart" }
                // The discount is the voucher's remaining balance, e.g. totalPrice 20.0 with
                // usedPrice 5.0 gives 15.0, independent of the cart contents.
                totalDiscount = voucher!!.totalPrice - voucher!!.usedPrice
                totalPrice = priceNoDiscount - totalDiscount
            }
            Voucher.Type.Percentage4Ticket -> {
                val classId = voucher!!.redeemedBy
                logger.debug {
                    "Applying percentage discount for ticket class " +
                                  "($classId) to shopping cart"
                }
                // discountRate is a percentage, so 25.0 becomes 0.25 here.
                val discount = ((voucher!!.discountRate) / 100)
                // Only items whose productId equals the voucher's redeemedBy are discounted, and
                // each counts once regardless of its quantity.
                totalDiscount = shoppingCartItems
                        .filter { it.product.mainTicketDetail!!.properties.productId == classId }
                        .fold(0.0) {
                            acc, item -> acc + ((item.product.activeChildProduct?.price?.total
                                        ?: item.product.mainTicketDetail!!.priceBrutto)) * discount }
                totalPrice = priceNoDiscount - totalDiscount
            }
            else -> {
                logger.debug { "Applying no discount to shopping cart" }
                totalDiscount = 0.0
                totalPrice = priceNoDiscount
            }
        }
        // Clamped at zero so an absolute voucher larger than the cart, e.g. 10.0 off a 6.0 cart,
        // yields 0.0 rather than -4.0; totalDiscount keeps the full 10.0.
        totalPrice = max(totalPrice, 0.0)
    }

    fun toJson(): String {
        return jsonTicketingParserEncodingDefaults.encodeToString(serializer(), this)
    }

    companion object {
        fun fromJson(str: String): ShoppingCart? {
            // Any decoding failure is turned into null instead of being thrown.
            return runCatching {
                return jsonTicketingParserEncodingDefaults.decodeFromString(serializer(), str)
            }.getOrNull()
        }
    }
}
