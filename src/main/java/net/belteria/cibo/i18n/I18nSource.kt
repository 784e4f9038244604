package net.belteria.cibo.i18n

import net.belteria.common.locale.currentLanguageCode

/** Texts by language code, then by key (Keys). */
interface I18nSource {
    val translations: Map<String, Map<String, String>>

    /**
     * This is null when the current language or the key is missing; there is no fallback to
     * another language here.
     */
    fun get(key: String): String? = translations[currentLanguageCode()]?.get(key)

    fun has(key: String): Boolean = get(key) != null
}

/** Where an error happened; it picks the more specific text (Keys.error). */
enum class ErrorLocation { CheckIn, CheckOut }
