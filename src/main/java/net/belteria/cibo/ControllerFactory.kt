package net.belteria.cibo

import android.content.Context
import net.belteria.cibo.configuration.factory.BB2Factory
import net.belteria.cibo.configuration.factory.CiBoFactory
import net.belteria.cibo.configuration.factory.IFactory
import net.belteria.cibo.i18n.I18n
import net.belteria.common.logger.ConsoleOutputAppender
import net.belteria.common.logger.LogFileHelper
import net.belteria.common.logger.LoggingLevel

/** Makes the controller for a backend, with the configuration of the first factory that supports it. */
object ControllerFactory {
    /** The more specific factories first: CiBoFactory supports every backend. */
    private val factories: List<IFactory> = listOf(BB2Factory(), CiBoFactory())

    private const val LOG_NAME = "cibo"

    /**
     * The service writes the preference "CreateNonServiceController" before it creates its
     * controller: that one, read and cleared here, supervises the trip in the background.
     */
    fun create(organization: String, client: String, url: String, context: Context, delegate: Controller.Delegate?): Controller {
        // The first factory that supports the backend wins, so list order decides. With none
        // supporting it, first() throws NoSuchElementException.
        val factory = factories.first { it.isSupporting(organization, client) }
        val config = factory.create(organization, client, url, IFactory.Options(enableFakeLocations = false))
        // The texts come from the chosen configuration and are set before the controller is built.
        I18n.setupWithSource(config.i18nSource)
        val prefs = context.applicationContext.getSharedPreferences(Controller.PREFERENCES, Context.MODE_PRIVATE)
        // Without the preference the controller does not supervise.
        val inService = prefs.getBoolean("CreateNonServiceController", false)
        // The flag is cleared right after reading, so it applies only to this controller. commit()
        // writes synchronously, so the next create already sees it cleared.
        prefs.edit().remove("CreateNonServiceController").commit()
        LogFileHelper(LOG_NAME, net.belteria.common.util.Context(context.applicationContext)).addAppender(LoggingLevel.DEBUG)
        return Controller(config, net.belteria.common.util.Context(context.applicationContext), supervises = inService).also { controller ->
            delegate?.let { controller.addDelegate(it) }
        }
    }

    /**
     * Disabling only removes the appender; the log level stays DEBUG.
     */
    fun setConsoleLoggingEnabled(enabled: Boolean) {
        if (enabled) {
            net.belteria.common.logger.Configuration.addAppender(ConsoleOutputAppender)
            net.belteria.common.logger.Configuration.setLogLevel(LoggingLevel.DEBUG)
        } else {
            net.belteria.common.logger.Configuration.removeAppender(ConsoleOutputAppender)
        }
    }

    /**
     * This uses the same LOG_NAME as create, so it lists the files create logs to.
     */
    fun getLogFilePaths(context: Context): List<String> =
        LogFileHelper(LOG_NAME, net.belteria.common.util.Context(context.applicationContext)).getLogFilePaths()
}
