/*
 * Builds user-facing notifications that pair a numeric code with localized text, optional stop and
 * duration data, and buttons, and converts them to and from JSON strings. The internal create
 * factory turns a NotificationCode into its Int and asks I18n for text from the code, stop, date
 * and durations; the date only shapes the text and is not stored. Action holds one button's title
 * and numeric code.
 */
package net.belteria.cibo

import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import net.belteria.cibo.i18n.I18n
import net.belteria.common.util.DateTime

@Serializable
data class Notification internal constructor(
    val code: Int,
    val text: String,
    val isForcedCheckOut: Boolean,
    val stop: Stop? = null,
    val maxDuration: Int = -1,
    val currentDuration: Int = -1,
    val actions: List<Action>? = null,
) {

    companion object {
        /**
         * Unless given, actions default to null for a forced check-out, so no choice is offered,
         * and otherwise to continue (code 0) followed by check out (code 1).
         */
        internal fun create(
            code: NotificationCode,
            isForcedCheckOut: Boolean,
            stop: Stop? = null,
            dateTime: DateTime? = null,
            maxDuration: Int = -1,
            currentDuration: Int = -1,
            actions: List<Action>? =
                if (isForcedCheckOut) null else listOf(Action.continueJourney, Action.checkOut),
        ) = Notification(
            code = code.code,
            text = I18n.get(
                code,
                stop,
                dateTime,
                maxDuration,
                currentDuration
            ),
            isForcedCheckOut = isForcedCheckOut,
            stop = stop,
            maxDuration = maxDuration,
            currentDuration = currentDuration,
            actions = actions
        )

        fun fromJson(str:String): Notification? {
            // Any decoding failure, malformed input included, is swallowed and reported as null,
            // so callers must handle a null result.
            return try{
                json.decodeFromString<Notification>(str)
            }catch(e:Throwable) {
                null
            }
        }
    }

    fun toJson():String = json.encodeToString(this)

    @Serializable
    data class Action(
        val title: String,
        val code: Int,
    ) {

        fun toJson():String= json.encodeToString(this)

        companion object {
            @Suppress("SpellCheckingInspection")
            val continueJourney get() = Action(
                I18n.get("Notification.Action.Continue") ?: "Continue",
                0
            )

            @Suppress("unused", "SpellCheckingInspection")
            val checkOut get() = Action(
                I18n.get("Notification.Action.CheckOut") ?: "Check out",
                1
            )

            fun fromJson(str:String): Action? {
                return try{
                    json.decodeFromString<Action>(str)
                }catch(e:Throwable) {
                    null
                }
            }
        }
    }
}
