/*
 * Assembles a NavigationManager from the given configuration and Android context, and exposes two
 * logging helpers. create first registers a DEBUG log-file appender. It then builds one file
 * recorder and one logger, and shares them with the default behaviors, the recalculation and the
 * manager. The tracking controller is built by a lambda handed to NavigationManagerImpl, so it is
 * created when the manager invokes it, not here. The logging helpers toggle a shared console
 * appender and list the log files plus the recorded files on disk.
 */
package net.belteria.navigation

import android.content.Context
import net.belteria.common.logger.Configuration
import net.belteria.common.logger.ConsoleOutputAppender
import net.belteria.common.logger.LoggingLevel
import net.belteria.common.util.Context as BelteriaContext
import net.belteria.efa.model.EFA
import net.belteria.efa.model.Journey
import net.belteria.navigation.http.HTTP
import net.belteria.navigation.logging.NavigationLogger
import net.belteria.navigation.util.FileRecorder
import net.belteria.navigation.util.LogFileHelper
import net.belteria.tracking.Configuration as TrackingConfiguration
import net.belteria.tracking.ControllerFactory
import net.belteria.tracking.stopInfo.StopInfoProviderConfiguration

object NavigationFactory {

    fun create(
        configuration: NavigationManager.Configuration,
        listener: NavigationManager.Listener,
        initialJourney: Journey,
        ctx: Context,
    ): NavigationManager {
        // Wraps the Android context in the library's own Context type, which the file helpers
        // take.
        val context = BelteriaContext(ctx)

        LogFileHelper(context).addAppender(LoggingLevel.DEBUG)

        val recorder = FileRecorder(context)
        val logger = NavigationLogger("Navigation", recorder)
        val behaviors = Behaviors.defaults(logger)
        val recalculation = Recalculation.Default(
            configuration.recalc,
            HTTP(EFA.fromUrl(configuration.efa, "efa")!!, configuration.efaSettings),
            logger
        )

        // The manager gets a list, but create always passes exactly one listener.
        val listeners = listOf(listener)

        return NavigationManagerImpl(
            configuration, recorder, logger, recalculation, behaviors, listeners, initialJourney,
        ) {
            // Stop-info provider flag is false, and the last argument is null.
            ControllerFactory.createInternal(
                context,
                TrackingConfiguration(
                    StopInfoProviderConfiguration(false)
                ),
                null
            )
        }
    }

    fun setConsoleLoggingEnabled(value: Boolean) {
        // Changes a global logging Configuration, so it affects every logger, not one manager.
        when (value) {
            true -> Configuration.addAppender(ConsoleOutputAppender)
            false -> Configuration.removeAppender(ConsoleOutputAppender)
        }
    }

    fun getLogFilePaths(ctx: Context): List<String> {
        val context = BelteriaContext(ctx)
        // Log paths come first, followed by the recorder's files.
        return LogFileHelper(context).getLogFilePaths() + FileRecorder.availableRecords(context)
    }

}
