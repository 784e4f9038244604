/*
 * Builds the translation table from the default I18nDefaultImpl texts, then adds or replaces
 * German and English texts for a fixed set of error and notification keys. The init block copies
 * the default table, overlays each language's entries through a local helper, and then assigns the
 * result to the read-only translations property. Error keys can carry an optional ErrorLocation,
 * so the check-in and check-out texts sit alongside the general text for the same error code.
 */
package net.belteria.cibo.customizers.nt2

import net.belteria.cibo.ErrorCode
import net.belteria.cibo.NotificationCode
import net.belteria.cibo.i18n.ErrorLocation
import net.belteria.cibo.i18n.I18nDefaultImpl
import net.belteria.cibo.i18n.I18nSource
import net.belteria.cibo.i18n.Keys

class NT2I18nSource : I18nSource {

    /**
     * Outer key is the language code given to addLanguage ("de", "en"); inner map goes from a key
     * string built by Keys to the display text; assigned exactly once, at the end of init.
     */
    override val translations: Map<String, Map<String, String>>

    init {
        val defaultTexts = I18nDefaultImpl()
        // toMutableMap makes a new top-level map, so replacing a language entry here leaves the
        // default instance's outer map unchanged.
        val texts = defaultTexts.translations.toMutableMap()

        // Overlays the given texts on the default ones; a missing language starts empty
        fun addLanguage(countryCode: String, dict: Map<String, String>) {
            // With Map plus Map, the right side wins on duplicate keys, so a default text with the
            // same key as an entry in dict is replaced, while default keys that are absent from
            // dict keep their text.
            val language = texts[countryCode] ?: emptyMap()
            texts[countryCode] = ((language.toMutableMap() + dict).toMutableMap())
        }

        // These are seven German entries; each one takes precedence over any default text under
        // the same key.
        addLanguage("de", mapOf(
            Keys.error(ErrorCode.DetectedMockLocation) to "Es wird versucht, die GPS Position mittels Drittsoftware zu manipulieren. Dies ist aufgrund der Nutzungsbedingungen nicht gestattet.\n\nBitte wenden Sie sich bei Problemen an den Support. Telefon: 0800 1234567 E-Mail: support@helpdesk.example",
            Keys.error(ErrorCode.InvalidTrafficNetwork) to "Die ausgewählte Haltestelle liegt außerhalb des VRR-Tarifgebietes.",
            Keys.error(ErrorCode.InvalidTrafficNetwork, ErrorLocation.CheckIn) to "Die ausgewählte Haltestelle liegt außerhalb des VRR-Tarifgebietes. Ein Check-in Prozess ist daher nicht möglich.",
            Keys.error(ErrorCode.InvalidTrafficNetwork, ErrorLocation.CheckOut) to "Die ausgewählte Haltestelle liegt außerhalb des VRR-Tarifgebietes. Ein Check-out Prozess ist daher nicht möglich.",
            Keys.error(ErrorCode.UnknownError) to "Ihre Anfrage kann gerade nicht verarbeitet werden. Bitte versuchen Sie es zu einem späteren Zeitpunkt noch einmal oder wenden Sie sich an unseren Support unter Tel. 0800 1234567 oder E-Mail: support@helpdesk.example.",
            Keys.error(ErrorCode.UserBlocked) to "Sie sind im TicketShop gesperrt. Bitte kontaktieren Sie den Support unter Tel. 0800 1234567 oder E-Mail: support@helpdesk.example.",
            Keys.notification(NotificationCode.LeftValidTrafficNetwork) to "Sie haben das Tarifgebiet des VRR verlassen. Sie haben kein gültiges Ticket mehr für diese Fahrt."
        ))


        // The English block covers the same seven keys as the German one, so both languages
        // override the same set of texts.
        addLanguage("en", mapOf(
            Keys.error(ErrorCode.DetectedMockLocation) to "An attempt is being made to manipulate the GPS location using third-party software. This is not allowed due to the terms of use.\n\nPlease contact support in case of problems. Phone: 0800 1234567 Email: support@helpdesk.example",
            Keys.error(ErrorCode.InvalidTrafficNetwork) to "The selected stop is outside the VRR tariff area.",
            Keys.error(ErrorCode.InvalidTrafficNetwork, ErrorLocation.CheckIn) to "The selected stop is outside the VRR tariff area. Therefore, a check-in process is not possible.",
            Keys.error(ErrorCode.InvalidTrafficNetwork, ErrorLocation.CheckOut) to "The selected stop is outside the VRR fare area. Therefore, a check-out process is not possible.",
            Keys.error(ErrorCode.UnknownError) to "Your request cannot be processed right now. Please try again at a later time or contact our support at phone 0800 1234567 or email: support@helpdesk.example.",
            Keys.error(ErrorCode.UserBlocked) to "You are blocked in TicketShop. Please contact support at tel. 0800 1234567 or email: support@helpdesk.example.",
            Keys.notification(NotificationCode.LeftValidTrafficNetwork) to "You have left the VRR fare area. You no longer have a valid ticket for this trip."
        ))

        // The mutable map is stored as is, typed as a read-only Map; no further copy is made.
        translations = texts
    }

}
