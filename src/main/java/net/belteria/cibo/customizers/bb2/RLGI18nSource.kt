/*
 * Starts from a new BB2I18nSource and, for German and English, replaces only the UnknownError and
 * UserBlocked texts. Every other entry is whatever that source set or passed on from the default.
 */
package net.belteria.cibo.customizers.bb2

import net.belteria.cibo.ErrorCode
import net.belteria.cibo.i18n.I18nSource
import net.belteria.cibo.i18n.Keys

internal class RLGI18nSource : I18nSource {

  /**
   * The fresh base instance is private to this object, and its inner tables are copied before
   * editing, so the base object's tables stay unchanged.
   */
  override val translations = BB2I18nSource().translations.toMutableMap()

  init {
    val de = translations["de"].orEmpty().toMutableMap()
    // putAll overwrites the two keys the base already set, so these texts win here.
    de.putAll(
      mapOf(
        Keys.error(ErrorCode.UnknownError) to
          "Hoppla! Hier ist leider ein Fehler aufgetreten. Bitte versuchen Sie es erneut. Sollte das Problem dauerhaft bestehen kontaktieren Sie den Support unter service@bus-west.example oder 0800 5 55 55 55 (kostenlos aus allen deutschen Netzen).",
        Keys.error(ErrorCode.UserBlocked) to
          "Sie sind im TicketShop gesperrt. Bitte kontaktieren Sie den Support unter service@bus-west.example oder 0800 5 55 55 55 (kostenlos aus allen deutschen Netzen)."
      )
    )
    translations["de"] = de

    val en = translations["en"].orEmpty().toMutableMap()
    en.putAll(
      mapOf(
        Keys.error(ErrorCode.UnknownError) to
          "Oops! Sorry, an error has occurred here. Please try again. If the problem persists, please contact support at service@bus-west.example or 0800 5 55 55 55 (free from all German networks).",
        Keys.error(ErrorCode.UserBlocked) to
          "You are blocked in TicketShop. Please contact support at service@bus-west.example or 0800 5 55 55 55 (free from all German networks)."
      )
    )
    // Without storing the copy back, the English overrides would be lost.
    translations["en"] = en
  }
}
