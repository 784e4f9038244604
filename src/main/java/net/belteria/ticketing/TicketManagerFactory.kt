/*
 * Builds the customer-specific TicketManager for a case-insensitive customer key, after setting up
 * the shared package-level context and a debug-level log file appender. create sets that context
 * first, because both the log helper and the WeCa manager are given it. It then sets a default EFA
 * time zone, which one branch overrides before its manager is built. Any unmatched key falls back
 * to VRRTicketManager, and both product list URLs are assigned after construction. The other two
 * functions toggle console logging and list log files without needing create to run first.
 */
package net.belteria.ticketing

import android.content.Context
import net.belteria.common.logger.Configuration
import net.belteria.common.logger.ConsoleOutputAppender
import net.belteria.common.logger.LoggingLevel
import net.belteria.ticketing.http.model.EfaBackend
import net.belteria.ticketing.http.model.PersonalizationBackend
import net.belteria.ticketing.http.model.ShopBackend
import net.belteria.ticketing.util.LogFileHelper
import net.belteria.ticketing.util.context

object TicketManagerFactory {

    fun create(customerKey: String,
               personalizationBackend: PersonalizationBackend,
               shopBackend: ShopBackend,
               efaBackend: EfaBackend,
               directProductListUrl: String,
               fromTripProductListUrl: String,
               ctx: Context): TicketManager {

        // Create net.belteria.common.util.Context
        context = net.belteria.common.util.Context(ctx)
        LogFileHelper(context).addAppender(LoggingLevel.DEBUG)

        // Set EFA timezone
        efaBackend.setTimeZone("Europe/Berlin")
        
        // Keys are compared ignoring case and checked in order, so "VRN", "vrn" and "Vrn" all
        // select VRNTicketManager, while an empty or unknown key such as "xyz" reaches the else
        // branch.
        val ticketManager: TicketManager = when {
            // VRN
            customerKey.equals("vrn", ignoreCase = true) -> {
                VRNTicketManager(shopBackend, efaBackend, personalizationBackend)
            }
            // VRT
            customerKey.equals("vrt", ignoreCase = true) -> {
                VRTTicketManager(shopBackend, efaBackend, personalizationBackend)
            }
            // RVV
            customerKey.equals("rvv", ignoreCase = true) -> {
                RVVTicketManager(shopBackend, efaBackend, personalizationBackend)
            }
            // AVV
            customerKey.equals("avv", ignoreCase = true) -> AVVAugsburgTicketManager(shopBackend, efaBackend, personalizationBackend)
            // DVB
            customerKey.equals("dvb", ignoreCase = true) -> DVBTicketManager(shopBackend, efaBackend, personalizationBackend)
            // BeG
            customerKey.equals("beg", ignoreCase = true) ->  BEGTicketManager(shopBackend, efaBackend, personalizationBackend)
            // WeCa
            customerKey.equals("weca", ignoreCase = true) -> {
                // This replaces the Berlin zone set above, so the two calls must stay in this
                // order or the London setting would be undone.
                efaBackend.setTimeZone("Europe/London")
                WECATicketManager(shopBackend, efaBackend, personalizationBackend, context)
            }
            // WVV
            customerKey.equals("wvv", ignoreCase = true) -> WVVTicketManager(shopBackend, efaBackend, personalizationBackend)
            // VRRTicketManager
            else -> VRRTicketManager(shopBackend, efaBackend, personalizationBackend)
        }

        ticketManager.productDirectListUrl = directProductListUrl
        ticketManager.productNaListUrl = fromTripProductListUrl

        return ticketManager
    }

    /**
     * Adds or removes the same ConsoleOutputAppender object depending on value.
     */
    fun setConsoleLoggingEnabled(value : Boolean) {
        if (value) {
            Configuration.addAppender(ConsoleOutputAppender)
        } else {
            Configuration.removeAppender(ConsoleOutputAppender)
        }
    }

    fun getLogFilePaths(ctx: Context): List<String> = LogFileHelper(net.belteria.common.util.Context(ctx)).getLogFilePaths()
}
