/*
 * Resolves translated strings from a language-to-key map, and builds error and notification texts
 * from them. The map comes from setupWithSource; until that runs, each lookup reads a fresh
 * I18nDefaultImpl instead. Error texts fall back from the most specific key to more general ones
 * and get a code suffix. Notification texts get their placeholders filled in.
 */
package net.belteria.cibo.i18n

import net.belteria.cibo.ErrorCode
import net.belteria.cibo.NotificationCode
import net.belteria.cibo.Stop
import net.belteria.common.locale.currentLanguageCode
import net.belteria.common.util.DateTime

/**
 * Outer key is a language code and inner key is a message key. Lookups check isInitialized, so
 * reading this before setupWithSource does not throw.
 */
internal lateinit var translations: Map<String, Map<String, String?>>

object I18n {

    fun setupWithSource(source: I18nSource) {
        translations = source.translations
    }

    fun has(key: String, lang: String? = null): Boolean {
        return get(key, lang) != null
    }

    /**
     * Returns the value for the given key and language.
     */
    fun get(key: String, lang: String? = null): String? {
        // If no language is given, the current device language code is used.
        val lang = lang ?: currentLanguageCode()
        val translations =
            if (::translations.isInitialized) translations else I18nDefaultImpl().translations

        // A language with no map falls back to "en". A key missing from an existing language still
        // returns null; it does not consult "en".
        val langTranslations = translations[lang] ?: translations["en"]

        return langTranslations?.get(key)
    }

    private fun appendCode(code: Int?, s: String): String {
        // A code of 42 gives "text (Code 42)", and a null code gives "text (Code null)".
        return "$s (Code $code)"
    }

    fun get(
        errorCode: ErrorCode,
        errorLocation: ErrorLocation? = null,
        code: Int? = errorCode.code,
        lang: String? = null,
    ): String {
        // The order is: code plus location, then the plain code, then UnknownError, each with the
        // code appended. For ErrorCode X and location L, the keys tried are "Error_X_L", "Error_X"
        // and "Error_UnknownError". The call throws IllegalStateException only if all three are
        // missing.
        val exLang: String = this.get(Keys.error(errorCode, errorLocation), lang)
            ?: return this.get(Keys.error(errorCode), lang)?.let {
                this.appendCode(code, it)
            } ?: this.get(Keys.error(ErrorCode.UnknownError), lang)?.let {
                this.appendCode(code, it)
            } ?: error("No translation for required key '${Keys.error(ErrorCode.UnknownError)}' found")

        return this.appendCode(code, exLang)
    }

    fun get(
        notificationCode: NotificationCode,
        stop: Stop? = null,
        dateTime: DateTime? = null,
        maxDuration: Int = -1,
        currentDuration: Int = -1,
        lang: String? = null,
    ): String {

        // A missing notification key throws rather than returning an empty text.
        var exLang =
            this.get(Keys.notification(notificationCode), lang) ?: error("Could not find translation for notification $notificationCode")

        // A missing stop or dateTime turns its placeholders into empty strings.
        val stopName = stop?.name.orEmpty()
        val date = dateTime?.format(dateFormat = "dd.MM.yyyy").orEmpty()
        val time = dateTime?.format(dateFormat = "HH:mm").orEmpty()

        // With the defaults of -1 and -1, the remaining value is 0. With 90 and 30, it is 60.
        val replaceMap = mapOf(
            Keys.maxDurationKey to "$maxDuration",
            Keys.currentDurationKey to "$currentDuration",
            Keys.remainingDurationKey to "${maxDuration - currentDuration}",
            Keys.stopKey to stopName,
            Keys.dateKey to date,
            Keys.timeKey to time,
        )

        // Each replace swaps every occurrence of that placeholder.
        for ((k, v) in replaceMap) {
            exLang = exLang.replace(k, v)
        }

        return exLang
    }
}
