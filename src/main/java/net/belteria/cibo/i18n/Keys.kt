/*
 * Builds the lookup keys that I18n reads from its translation map. It also defines the placeholder
 * tokens that I18n replaces inside notification texts.
 */
package net.belteria.cibo.i18n

import net.belteria.cibo.ErrorCode
import net.belteria.cibo.NotificationCode

object Keys {
    /**
     * These tokens are matched literally, percent signs included, by String.replace in I18n.
     */
    const val maxDurationKey = "%MaxDuration%"
    const val currentDurationKey = "%CurrentDuration%"
    const val remainingDurationKey = "%RemainingDuration%"
    const val stopKey = "%Stop%"
    const val dateKey = "%Date%"
    const val timeKey = "%Time%"

    object Notification {
        object Action {
            const val checkOut = "Notification.Action.CheckOut"
            const val continueJourney = "Notification.Action.Continue"
        }

        object Service {
            const val checkedIn = "Notification.Service.CheckedIn"
            const val started = "Notification.Service.Started"
        }
    }

    /**
     * The key comes from the enum constant name, so renaming a constant changes which translation
     * is found.
     */
    fun notification(code: NotificationCode): String {
        return "Notification_${code.name}"
    }

    /**
     * Code X with location L gives "Error_X_L", and without a location it gives "Error_X".
     */
    fun error(code: ErrorCode, location: ErrorLocation? = null): String {
        val key = "Error_${code.name}"

        return if (location == null) key else "${key}_${location.name}"
    }
}
