/*
 * Builds German and English error-message tables by laying overrides on top of the default
 * translations. At construction the class copies the default source's language map. For each of
 * the two languages it then copies that language's inner table, writes its error entries over it
 * and puts the copy back under the same language code. Entries with a key the default already has
 * are replaced, while other default keys and any other languages pass through unchanged.
 * RLGI18nSource and VKUI18nSource each start from a fresh instance of this class and override a
 * few of these entries again.
 */
package net.belteria.cibo.customizers.bb2

import net.belteria.cibo.ErrorCode
import net.belteria.cibo.i18n.ErrorLocation
import net.belteria.cibo.i18n.I18nDefaultImpl
import net.belteria.cibo.i18n.I18nSource
import net.belteria.cibo.i18n.Keys

/**
 * Each instance builds its own I18nDefaultImpl, so the writes below never reach the tables of
 * another instance.
 */
internal class BB2I18nSource : I18nSource {

  /**
   * toMutableMap copies only the outer language-to-table map, and the inner tables still belong to
   * the default object. That is why init copies each inner table before writing to it.
   */
  override val translations = I18nDefaultImpl().translations.toMutableMap()

  /**
   * Relies on the translations initialiser above having run, since property initialisers and init
   * blocks run in the order written.
   */
  init {
    // If the default has no "de" table, orEmpty starts from an empty map, so the German table then
    // holds only the entries listed below.
    val de = translations["de"].orEmpty().toMutableMap()
    // putAll replaces the value of any key already present. For example, if the default maps the
    // ActiveCheckIn error key to some text, after this call that key maps to the text given here,
    // while every key not listed keeps its default value. NoStopsNearby is given only with a
    // check-in or check-out location, so any entry built from that code alone stays as the default
    // had it.
    de.putAll(
      mapOf(
        Keys.error(ErrorCode.ActiveCheckIn) to
          "Stopp! Wir haben schon eine g\u00FCltige Fahrerlaubnis von Ihnen \u2013 m\u00F6glicherweise auf einem anderen Ger\u00E4t!? Bitte checken Sie dort erst aus, damit Sie hier wieder einchecken k\u00F6nnen.",
        Keys.error(ErrorCode.DetectedMockLocation) to
          "Achtung! Es wird versucht, die GPS-Position Ihres Smartphones mittels Drittsoftware zu manipulieren. Das ist - gem\u00E4\u00DF unserer Nutzungsbedingungen - nicht erlaubt!",
        Keys.error(ErrorCode.InvalidTrafficNetwork) to
          "Uups! Die ausgew\u00E4hlte Haltestelle liegt leider au\u00DFerhalb des Big Bird-Tarifgebietes.",
        Keys.error(ErrorCode.InvalidTrafficNetwork, ErrorLocation.CheckIn) to
          "Uups! Die ausgew\u00E4hlte Haltestelle liegt leider au\u00DFerhalb des Big Bird-Tarifgebietes. Ein Check-in ist damit nicht m\u00F6glich.",
        Keys.error(ErrorCode.InvalidTrafficNetwork, ErrorLocation.CheckOut) to
          "Uups! Die ausgew\u00E4hlte Haltestelle liegt leider au\u00DFerhalb des Big Bird-Tarifgebietes. Ein Check-out ist damit nicht m\u00F6glich.",
        Keys.error(ErrorCode.LocationServicesDisabled) to
          "Stopp! Bitte aktivieren Sie die Ortungsfunktion Ihres Smartphones, um Big Bird nutzen zu k\u00F6nnen.",
        Keys.error(ErrorCode.LocationServicesDisabled, ErrorLocation.CheckIn) to
          "Stopp! Bitte aktivieren Sie die Ortungsfunktion Ihres Smartphones, um Big Bird nutzen zu k\u00F6nnen.",
        Keys.error(ErrorCode.LocationServicesDisabled, ErrorLocation.CheckOut) to
          "Stopp! Bitte aktivieren Sie die Ortungsfunktion Ihres Smartphones, um Big Bird nutzen zu k\u00F6nnen.",
        Keys.error(ErrorCode.MissingLocationPermission) to
          "Uups! Bitte aktivieren Sie die Ortungsfunktion Ihres Smartphones, um Big Bird nutzen zu k\u00F6nnen.",
        Keys.error(ErrorCode.MissingLocationPermission, ErrorLocation.CheckIn) to
          "Stopp! Bitte aktivieren Sie die Ortungsfunktion Ihres Smartphones, um einchecken zu k\u00F6nnen.",
        Keys.error(ErrorCode.MissingLocationPermission, ErrorLocation.CheckOut) to
          "Stopp! Bitte aktivieren Sie die Ortungsfunktion Ihres Smartphones, um auschecken zu k\u00F6nnen.",
        Keys.error(ErrorCode.NoActiveCheckIn) to
          "Achtung! Diese Fahrt wurde bereits beendet. Wenn Sie Ihre Fahrt fortsetzen m\u00F6chten, checken Sie bitte erneut ein. Ihre Fahrten werden in der Bestpreisabrechnung zusammengefasst, wenn m\u00F6glich.",
        Keys.error(ErrorCode.NoInternetConnection) to
          "Uups! Es konnte leider keine Verbindung zum Internet hergestellt werden. Bitte pr\u00FCfen Sie Ihre Datenverbindung.",
        Keys.error(ErrorCode.NoInternetConnection, ErrorLocation.CheckIn) to
          "Uups! Es konnte leider keine Verbindung zum Internet hergestellt werden. Ein Check-in ist daher nicht m\u00F6glich. Bitte pr\u00FCfen Sie Ihre Datenverbindung.",
        Keys.error(ErrorCode.NoInternetConnection, ErrorLocation.CheckOut) to
          "Uups! Es konnte leider keine Verbindung zum Internet hergestellt werden. Ein Check-out ist daher nicht m\u00F6glich. Bitte pr\u00FCfen Sie Ihre Datenverbindung.",
        Keys.error(ErrorCode.NoStopsNearby, ErrorLocation.CheckIn) to
          "Hoppla! Check-in ist nicht m\u00F6glich, da keine Haltestelle in Ihrer N\u00E4he ist. Gehen Sie bitte zur Haltestelle, an der Sie Ihre Fahrt beginnen m\u00F6chten.",
        Keys.error(ErrorCode.NoStopsNearby, ErrorLocation.CheckOut) to
          "Hoppla! Es befindet sich keine Haltestelle in Ihrer N\u00E4he. Um auschecken zu k\u00F6nnen, w\u00E4hlen Sie die n\u00E4chstgelegene Haltestelle aus.",
        Keys.error(ErrorCode.RegistrationIncomplete) to
          "Stopp! Die Registrierung ist noch nicht abgeschlossen. Bitte hinterlegen Sie ein Abrechnungskonto.",
        Keys.error(ErrorCode.UnknownError) to
          "Hoppla! Hier ist leider ein Fehler aufgetreten. Bitte versuchen Sie es erneut. Sollte das Problem dauerhaft bestehen kontaktieren Sie den Support unter support@ticket-help.example oder 0800 555 555 0.",
        Keys.error(ErrorCode.UserBlocked) to
          "Sie sind im TicketShop gesperrt. Bitte kontaktieren Sie den Support unter 0800 555 555 0 oder support@ticket-help.example."
      )
    )
    // Storing the copy back is what makes the overrides visible. Without this line the edited map
    // would be discarded, and the outer map would still point at the default's unchanged German
    // table.
    translations["de"] = de

    // English follows the same steps. The table is copied, or started empty if the default lacks
    // "en", so the default's own English map is never written to.
    val en = translations["en"].orEmpty().toMutableMap()
    // This block sets the same twenty keys as the German block. A key added to only one of them
    // leaves the other language showing the default text, or nothing if the default has no such
    // key.
    en.putAll(
      mapOf(
        Keys.error(ErrorCode.ActiveCheckIn) to
          "Stop! We already have a valid ticket from you - possibly on another device!? Please check out there first so you can check back in here.",
        Keys.error(ErrorCode.DetectedMockLocation) to
          "Attention! An attempt is being made to manipulate the GPS location of your smartphone using third-party software. This is - according to our terms of use - not allowed!",
        Keys.error(ErrorCode.InvalidTrafficNetwork) to
          "Oops! Sorry, the selected stop is outside the Big Bird fare area.",
        Keys.error(ErrorCode.InvalidTrafficNetwork, ErrorLocation.CheckIn) to
          "Oops! Sorry, the selected stop is outside the Big Bird fare area. Check-in is thus not possible.",
        Keys.error(ErrorCode.InvalidTrafficNetwork, ErrorLocation.CheckOut) to
          "Oops! Sorry, the selected stop is outside the Big Bird fare area. Check-out is thus not possible.",
        Keys.error(ErrorCode.LocationServicesDisabled) to
          "Stop! Please enable your smartphone's location feature to use Big Bird.",
        Keys.error(ErrorCode.LocationServicesDisabled, ErrorLocation.CheckIn) to
          "Stop! Please enable the location feature on your smartphone to use Big Bird.",
        Keys.error(ErrorCode.LocationServicesDisabled, ErrorLocation.CheckOut) to
          "Stop! Please enable the location feature on your smartphone to use Big Bird.",
        Keys.error(ErrorCode.MissingLocationPermission) to
          "Oops! Please enable your smartphone's location feature to use Big Bird.",
        Keys.error(ErrorCode.MissingLocationPermission, ErrorLocation.CheckIn) to
          "Stop! Please enable the location feature on your smartphone to be able to check in.",
        Keys.error(ErrorCode.MissingLocationPermission, ErrorLocation.CheckOut) to
          "Stop! Please enable the location feature on your smartphone to be able to check out.",
        Keys.error(ErrorCode.NoActiveCheckIn) to
          "Attention! This ride has already ended. If you want to continue your ride, please check in again. Your rides will be combined in the best price check-in, if possible.",
        Keys.error(ErrorCode.NoInternetConnection) to
          "Oops! Sorry, no connection to the Internet could be established. Please check your data connection.",
        Keys.error(ErrorCode.NoInternetConnection, ErrorLocation.CheckIn) to
          "Oops! Sorry, no connection to the Internet could be established. Therefore, check-in is not possible. Please check your data connection.",
        Keys.error(ErrorCode.NoInternetConnection, ErrorLocation.CheckOut) to
          "Oops! Sorry, no connection to the Internet could be established. Therefore, check-out is not possible. Please check your data connection.",
        Keys.error(ErrorCode.NoStopsNearby, ErrorLocation.CheckIn) to
          "Oops! Check-in is not possible because there is no stop near you. Please go to the stop where you want to start your journey.",
        Keys.error(ErrorCode.NoStopsNearby, ErrorLocation.CheckOut) to
          "Oops! There is no stop near you. To check out, select the nearest stop.",
        Keys.error(ErrorCode.RegistrationIncomplete) to
          "Stop! Registration is not yet complete. Please deposit a billing account.",
        Keys.error(ErrorCode.UnknownError) to
          "Oops! Sorry, an error has occurred here. Please try again. If the problem persists, contact support at support@ticket-help.example or 0800 555 555 0.",
        Keys.error(ErrorCode.UserBlocked) to
          "You are blocked in TicketShop. Please contact support at 0800 555 555 0 or support@ticket-help.example."
      )
    )
    // Other language codes in the copied outer map are left exactly as the default gave them.
    translations["en"] = en
  }
}
