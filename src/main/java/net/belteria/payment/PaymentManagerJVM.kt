/*
 * Builds a PaymentManager from an Android context: wraps the context, registers debug-level file
 * logging, turns console logging on or off, then creates the backend chain.
 */
@file:JvmName("PaymentManagerJVM")

package net.belteria.payment

import android.content.Context
import net.belteria.common.logger.Configuration
import net.belteria.common.logger.ConsoleOutputAppender
import net.belteria.common.logger.LoggingLevel
import net.belteria.payment.api.Backend

@Suppress("FunctionName")
fun PaymentManager(
    ctx: Context,
    configuration: PaymentManager.Configuration
): PaymentManager {
    val context        = net.belteria.common.util.Context(ctx)
    LogFileHelper(context).addAppender(LoggingLevel.DEBUG)
    // Removing the appender when logging is disabled matters because Configuration holds appenders
    // outside this manager.
    if (configuration.enableLogging) Configuration.addAppender(ConsoleOutputAppender) else Configuration.removeAppender(ConsoleOutputAppender)
    val backend        = Backend.createFromConfiguration(configuration, context)
    return PaymentManagerImpl(backend, context)
}

/**
 * The cast succeeds only for managers built by PaymentManagerImpl, such as those from the factory
 * above.
 */
fun PaymentManager.logfiles(): List<String> =
    LogFileHelper((this as PaymentManagerImpl).context).getLogFilePaths()
