/*
 * Builds the personalization manager from an Android context and offers two logging helpers.
 * create wraps the Android context in the common Context type and assigns it to the http package's
 * context property. It then turns on debug-level file logging and hands one PersistentManager to
 * the login, preference and token-refresh roles. Console logging is switched on the shared
 * Configuration, and log file paths come from a fresh LogFileHelper.
 */
package net.belteria.personalization

import android.content.Context
import net.belteria.common.logger.Configuration
import net.belteria.common.logger.ConsoleOutputAppender
import net.belteria.common.logger.LoggingLevel
import net.belteria.common.util.DateTime
import net.belteria.personalization.http.context as httpContext
import net.belteria.personalization.implementations.PersonalizationManagerImpl
import net.belteria.personalization.interfaces.PersonalizationManager
import net.belteria.personalization.provider.network.DefaultCustomerNetworkProvider
import net.belteria.personalization.provider.network.DefaultRegistryNetworkProvider
import net.belteria.personalization.repository.DefaultCustomerRepository
import net.belteria.personalization.repository.DefaultRegistryRepository
import net.belteria.personalization.util.BookingOnDemandTripsManager
import net.belteria.personalization.util.LogFileHelper
import net.belteria.personalization.util.LoginManager
import net.belteria.personalization.util.PaymentManager
import net.belteria.personalization.util.PersistentManager
import net.belteria.personalization.util.TokenRefreshmentManager
import net.belteria.personalization.util.UserProfileManager

object PersonalizationController {
    fun create(ctx: Context): PersonalizationManager {
        val context = net.belteria.common.util.Context(ctx)
        // This is set before the network providers below are constructed, and each call to create
        // overwrites it.
        httpContext = context
        val logManager = LogFileHelper(context)
        logManager.addAppender(LoggingLevel.DEBUG)
        // A single instance is passed as storage for login, user preferences and token refresh, so
        // all three work on the same persisted state.
        val persistentLayer = PersistentManager()

        return PersonalizationManagerImpl(
            authenticationManager = LoginManager(persistentLayer, DateTime()),
            userPreferenceManager = persistentLayer,
            tokenRefreshmentManager = TokenRefreshmentManager(persistentLayer),
            paymentManager = PaymentManager(),
            userProfileManager = UserProfileManager(),
            bookingOnDemandTripsManager = BookingOnDemandTripsManager(),
            customerRepository = DefaultCustomerRepository(DefaultCustomerNetworkProvider()),
            registryRepository = DefaultRegistryRepository(DefaultRegistryNetworkProvider())
        )
    }

    fun setConsoleLoggingEnabled(value: Boolean) {
        if (value) {
            // The same ConsoleOutputAppender object is added or removed on the shared
            // Configuration, so the switch is not tied to any one manager instance.
            Configuration.addAppender(ConsoleOutputAppender)
        } else {
            Configuration.removeAppender(ConsoleOutputAppender)
        }
    }

    fun getLogFilePaths(ctx: Context): List<String> {
        // This uses a new LogFileHelper on the wrapped context instead of the one built in create,
        // and adds no appender to it.
        return LogFileHelper(net.belteria.common.util.Context(ctx)).getLogFilePaths()
    }
}
