/*
 * Supplies the app's built-in German and English texts for error and notification codes, keyed by
 * strings built through Keys, and answers lookups by key. The translation table is built once per
 * instance as a nested map from language code to key to text. Each lookup reads the device
 * language through currentLanguageCode(), tries that language's map, and falls back to the German
 * map when the language or the key is absent. The has check runs through the same lookup, so both
 * members always agree on which keys resolve.
 */
package net.belteria.cibo.i18n

import net.belteria.cibo.ErrorCode
import net.belteria.cibo.NotificationCode
import net.belteria.common.locale.currentLanguageCode

/**
 * Implements I18nSource with a fixed, in-code table; there is no mutable state, so one instance
 * can serve every caller and the table never changes after construction. Language selection
 * happens per call rather than at construction, so a change of device language shows up on the
 * next lookup without recreating this object.
 */
class I18nDefaultImpl : I18nSource {

    /**
     * Outer key is a language code compared exactly with currentLanguageCode(), inner key is the
     * string from Keys.error or Keys.notification, plus two literal action-label keys that bypass
     * Keys. Error codes may appear once without a location and again with ErrorLocation.CheckIn or
     * CheckOut; a located entry is only found when the caller asks with that location, since
     * lookup does no stepping back to the plain entry. The %Stop%, %MaxDuration% and
     * %CurrentDuration% tokens are stored literally and returned unreplaced. In mapOf a repeated
     * key silently keeps its last value. Keep the "de" map complete, because it is the fallback
     * for every language.
     */
    override val translations = mapOf<String, Map<String, String>>(
        "de" to mapOf(
            Keys.error(ErrorCode.ActiveCheckIn) to "Sie haben auf einem anderen Gerät eine gültige Fahrterlaubnis. Bitte checken Sie auf dem anderen Gerät zuerst aus um erneut hier einzuchecken",
            Keys.error(ErrorCode.DetectedMockLocation) to "Es wird versucht, die GPS Position mittels Drittsoftware zu manipulieren. Dies ist aufgrund der Nutzungsbedingungen nicht gestattet.",
            Keys.error(ErrorCode.InvalidTrafficNetwork, ErrorLocation.CheckIn) to "Die ausgewählte Haltestelle liegt außerhalb des Tarifgebietes. Ein Check-in Prozess ist daher nicht möglich.",
            Keys.error(ErrorCode.LocationServicesDisabled) to "Ihre Position konnte nicht ermittelt werden, bitte aktivieren Sie die Ortungsfunktion ihres Smartphones.",
            Keys.error(
                ErrorCode.LocationServicesDisabled,
                ErrorLocation.CheckIn
            ) to "Ihre Position konnte nicht ermittelt werden, bitte aktivieren Sie die Ortungsfunktion ihres Smartphones, um einchecken zu können.",
            Keys.error(
                ErrorCode.LocationServicesDisabled,
                ErrorLocation.CheckOut
            ) to "Ihre Position konnte nicht ermittelt werden, bitte aktivieren Sie die Ortungsfunktion ihres Smartphones, um auschecken zu können.",
            Keys.error(ErrorCode.MissingLocationPermission) to "Ihre Position konnte nicht ermittelt werden, bitte erteilen Sie die Standort-Berechtigung.",
            Keys.error(
                ErrorCode.MissingLocationPermission,
                ErrorLocation.CheckIn
            ) to "Ihre Position konnte nicht ermittelt werden, bitte erteilen Sie die Standort-Berechtigung, um einchecken zu können.",
            Keys.error(
                ErrorCode.MissingLocationPermission,
                ErrorLocation.CheckOut
            ) to "Ihre Position konnte nicht ermittelt werden, bitte erteilen Sie die Standort-Berechtigung, um auschecken zu können.",
            Keys.error(ErrorCode.NoActiveCheckIn) to "Sie haben diese Fahrt bereits beendet.",
            Keys.error(ErrorCode.NoInternetConnection) to "Es konnte keine Verbindung zum Internet hergestellt werden.",
            Keys.error(
                ErrorCode.NoInternetConnection,
                ErrorLocation.CheckIn
            ) to "Es konnte keine Verbindung zum Internet hergestellt werden. Ein Check-in Prozess ist daher nicht möglich.",
            Keys.error(
                ErrorCode.NoInternetConnection,
                ErrorLocation.CheckOut
            ) to "Es konnte keine Verbindung zum Internet hergestellt werden. Ein Check-out Prozess ist daher nicht möglich.",
            Keys.error(ErrorCode.NoOrderWindowAvailable) to "Für diesen Anfragezeitraum stehen keine Daten bereit.",
            Keys.error(ErrorCode.NoPaymentProviderAvailable) to "Kein Bezahlverfahren hinterlegt.",
            Keys.error(ErrorCode.NoPaymentProviderAvailableForUser) to "Kein Bezahlverfahren hinterlegt.",
            Keys.error(ErrorCode.NoStopsNearby) to "Sie befinden sich nicht in der Nähe einer Haltestelle.",
            Keys.error(
                ErrorCode.NoStopsNearby,
                ErrorLocation.CheckIn
            ) to "Sie befinden sich nicht in der Nähe einer Haltestelle. Um einzuchecken begeben Sie sich bitte zur Starthaltestelle.",
            Keys.error(
                ErrorCode.NoStopsNearby,
                ErrorLocation.CheckOut
            ) to "Sie befinden sich nicht in der Nähe einer Haltestelle. Um auszuchecken begeben Sie sich bitte zur Endhaltestelle.",
            Keys.error(ErrorCode.ReducedAccuracyLocations) to "Bitte gewähren Sie den Zugriff auf Ihren genauen Standort.",
            Keys.error(ErrorCode.RequestFailed) to "Ihre Anfrage ist fehlgeschlagen. Bitte versuchen Sie es erneut.",
            Keys.error(ErrorCode.RequestTimeOut) to "Zeitüberschreitung der Anforderung. Bitte versuchen Sie es erneut.",
            Keys.error(
                ErrorCode.StopNotMatchingCoordinate,
                ErrorLocation.CheckIn
            ) to "Die Koordinaten der übergebenen Haltestelle sind nicht korrekt.",
            Keys.error(ErrorCode.UnknownError) to "Bei der Bearbeitung Ihrer Anfrage ist ein Fehler aufgetreten. Bitte versuchen sie es zu einem späteren Zeitpunkt noch einmal.",
            Keys.error(ErrorCode.UserBlocked) to "Sie sind im TicketShop gesperrt. Bitte kontaktieren Sie den Support.",
            Keys.error(ErrorCode.UserDataOrganizationNameNotAvailable) to "Ihre Nutzerdaten können nicht vollständig geladen wurden. Bitte melden Sie sich in der App ab und erneut an. Hinweis: Sie benötigen dafür Ihr aktuelles Passwort.",
            Keys.error(
                ErrorCode.UserDataOrganizationNameNotAvailable,
                ErrorLocation.CheckIn
            ) to "Sie können sich nicht einchecken, weil Ihre Nutzerdaten nicht vollständig geladen wurden. Bitte melden Sie sich in der App ab und erneut an. Hinweis: Sie benötigen dafür Ihr aktuelles Passwort.",
            Keys.error(ErrorCode.UserNotLoggedIn) to "Bitte melden Sie sich an.",
            Keys.error(
                ErrorCode.UserNotLoggedIn,
                ErrorLocation.CheckIn
            ) to "Bitte melden Sie sich an um einzuchecken.",
            Keys.notification(NotificationCode.CheckOutStarted) to "Sie werden jetzt an der Haltestelle %Stop% ausgecheckt.",
            Keys.notification(NotificationCode.DetectedMockLocation) to "Es wurde versucht, die GPS Position mittels Drittsoftware zu manipulieren. Dies ist aufgrund der Nutzungsbedingungen nicht gestattet. Sie werden daher ausgecheckt. Ihre Ticketinformationen und Preise können Sie sich über \"Meine Fahrten\" ansehen.",
            Keys.notification(NotificationCode.ExitVehicleNoTransitStationBeOut) to "Sie haben Ihr Ziel erreicht, Sie wurden ausgecheckt.",
            Keys.notification(NotificationCode.ExitVehicleNoTransitStationSuggestion) to "Bist du aus dem Fahrzeug ausgestiegen? Denk daran dich am Ende der Fahrt auszuchecken.",
            Keys.notification(NotificationCode.LeftValidTrafficNetwork) to "Sie haben das Tarifgebiet verlassen. Sie haben kein gültiges Ticket mehr für diese Fahrt.",
            Keys.notification(NotificationCode.MaxStopStayDurationExceeded) to "Sie haben die maximale Wartezeit von %MaxDuration% Minuten überschritten. Sie werden jetzt ausgecheckt. Falls Sie Ihre Fahrt fortsetzen wollen, müssen Sie sich erneut einchecken.",
            Keys.notification(NotificationCode.MaxStopStayDurationExceededLastWarning) to "Sie haben seit %CurrentDuration% Minuten den Standort nicht verlassen. Nach %MaxDuration% Minuten endet die Gültigkeit Ihres Tickets und Sie werden automatisch ausgecheckt. Danach müssen Sie sich erneut einchecken!",
            Keys.notification(NotificationCode.MaxStopStayDurationExceededWarning) to "Sie haben seit %CurrentDuration% Minuten den Standort nicht verlassen. Wollen Sie die Fahrt fortsetzen?",
            Keys.notification(NotificationCode.MaxTravelTimeExceeded) to "Sie haben die maximale Fahrzeit von %MaxDuration% Minuten überschritten. Sie werden jetzt ausgecheckt. Falls Sie Ihre Fahrt fortsetzen wollen, müssen Sie sich erneut einchecken.",
            Keys.notification(NotificationCode.MaxTravelTimeExceededLastWarning) to "Sie sind seit %CurrentDuration% Minuten mit Bussen und Bahnen unterwegs. Nach %MaxDuration% Minuten endet die Gültigkeit Ihres Tickets und Sie werden automatisch ausgecheckt. Danach müssen Sie sich erneut einchecken!",
            Keys.notification(NotificationCode.MaxTravelTimeExceededWarning) to "Sie sind seit %CurrentDuration% Minuten mit Bussen und Bahnen unterwegs. Nach %MaxDuration% Minuten endet die Gültigkeit Ihres Tickets.",
            Keys.notification(NotificationCode.MissingLocationPermission) to "Fehlende Zugriffsberechtigung auf die Ortungsdienste. Sie werden jetzt ausgecheckt.",
            Keys.notification(NotificationCode.RemindToCheckOut) to "Sind Sie noch mit Bus und Bahn unterwegs? Wollen Sie die Fahrt fortsetzen?",
            Keys.notification(NotificationCode.StoppedUsingPublicTransportBeOut) to "Sie werden jetzt an der Haltestelle %Stop% ausgecheckt.",
            Keys.notification(NotificationCode.StoppedUsingPublicTransportSuggestion) to "Bist du aus dem Fahrzeug ausgestiegen? Denk daran dich am Ende der Fahrt auszuchecken.",
            Keys.notification(NotificationCode.StoppedUsingPublicTransportWarning) to "Offensichtlich sind Sie nicht mehr mit Bus und Bahn unterwegs. Sie werden in 2 Minuten an der Haltestelle %Stop% ausgecheckt.",
            "Notification.Action.Continue" to "Weiterfahren",
            "Notification.Action.CheckOut" to "Auschecken"
        ),
        "en" to mapOf(
            Keys.error(ErrorCode.ActiveCheckIn) to "You have a valid driving permit on another device. Please check out on the other device first to check in here again.",
            Keys.error(ErrorCode.DetectedMockLocation) to "An attempt is being made to manipulate the GPS location using third party software. This is not allowed due to the terms of use.",
            Keys.error(ErrorCode.InvalidTrafficNetwork, ErrorLocation.CheckIn) to "The selected stop is outside the fare area. Therefore, a check-in process is not possible.",
            Keys.error(ErrorCode.LocationServicesDisabled) to "Your location could not be determined, please enable the location feature of your smartphone.",
            Keys.error(
                ErrorCode.LocationServicesDisabled,
                ErrorLocation.CheckIn
            ) to "Your position could not be determined, please enable the location feature of your smartphone to check in.",
            Keys.error(
                ErrorCode.LocationServicesDisabled,
                ErrorLocation.CheckOut
            ) to "Your position could not be determined, please enable your smartphone's location feature to be able to check out.",
            Keys.error(ErrorCode.MissingLocationPermission) to "Your location could not be determined, please grant location permission.",
            Keys.error(
                ErrorCode.MissingLocationPermission,
                ErrorLocation.CheckIn
            ) to "Your location could not be determined, please grant location permission to check in.",
            Keys.error(
                ErrorCode.MissingLocationPermission,
                ErrorLocation.CheckOut
            ) to "Your location could not be determined, please grant the location permission to be able to check out.",
            Keys.error(ErrorCode.NoActiveCheckIn) to "You have already completed this trip.",
            Keys.error(ErrorCode.NoInternetConnection) to "Could not connect to the Internet.",
            Keys.error(
                ErrorCode.NoInternetConnection,
                ErrorLocation.CheckIn
            ) to "No connection to the Internet could be established. Therefore, a check-in process is not possible.",
            Keys.error(
                ErrorCode.NoInternetConnection,
                ErrorLocation.CheckOut
            ) to "No connection to the Internet could be established. Therefore, a check-out process is not possible.",
            Keys.error(ErrorCode.NoOrderWindowAvailable) to "No data available for this request period.",
            Keys.error(ErrorCode.NoPaymentProviderAvailable) to "No payment method stored.",
            Keys.error(ErrorCode.NoPaymentProviderAvailableForUser) to "No payment method stored.",
            Keys.error(ErrorCode.NoStopsNearby) to "You are not near a stop.",
            Keys.error(
                ErrorCode.NoStopsNearby,
                ErrorLocation.CheckIn
            ) to "You are not near a stop. To check in, please proceed to the starting stop.",
            Keys.error(
                ErrorCode.NoStopsNearby,
                ErrorLocation.CheckOut
            ) to "You are not near a stop. To check out, please proceed to the final stop.",
            Keys.error(ErrorCode.ReducedAccuracyLocations) to "Please grant access to your exact location.",
            Keys.error(ErrorCode.RequestFailed) to "Your request has failed. Please try again.",
            Keys.error(ErrorCode.RequestTimeOut) to "Request timed out. Please try again.",
            Keys.error(
                ErrorCode.StopNotMatchingCoordinate,
                ErrorLocation.CheckIn
            ) to "The coordinates of the specified stop are not correct.",
            Keys.error(ErrorCode.UnknownError) to "An error occurred while processing your request. Please try again at a later time.",
            Keys.error(ErrorCode.UserBlocked) to "You are blocked in the TicketShop. Please contact the support.",
            Keys.error(ErrorCode.UserDataOrganizationNameNotAvailable) to "Your user data cannot be fully loaded. Please log out of the app and log in again. Note: You will need your current password to do this.",
            Keys.error(
                ErrorCode.UserDataOrganizationNameNotAvailable,
                ErrorLocation.CheckIn
            ) to "You cannot check in because your user data was not fully loaded. Please log out of the app and log in again. Note: You will need your current password to do this.",
            Keys.error(ErrorCode.UserNotLoggedIn) to "Please log in.",
            Keys.error(
                ErrorCode.UserNotLoggedIn,
                ErrorLocation.CheckIn
            ) to "Please log in to check in.",
            Keys.notification(NotificationCode.CheckOutStarted) to "You are now checked out at the %Stop% stop.",
            Keys.notification(NotificationCode.DetectedMockLocation) to "An attempt was made to manipulate the GPS location using third party software. This is not allowed due to the terms of use. You will therefore be checked out. You can view your ticket information and prices via \"My Rides\".",
            Keys.notification(NotificationCode.ExitVehicleNoTransitStationBeOut) to "You have reached your destination, you have been checked out.",
            Keys.notification(NotificationCode.ExitVehicleNoTransitStationSuggestion) to "Did you exit the vehicle? Remember to check out at the end of the ride.",
            Keys.notification(NotificationCode.LeftValidTrafficNetwork) to "You have left the fare area. You no longer have a valid ticket for this trip.",
            Keys.notification(NotificationCode.MaxStopStayDurationExceeded) to "You have exceeded the maximum wait time of %MaxDuration% minutes. You will now be checked out. If you wish to continue your journey, you will need to check in again.",
            Keys.notification(NotificationCode.MaxStopStayDurationExceededLastWarning) to "You have not left the location for %CurrentDuration% minutes. After %MaxDuration% minutes, your ticket will expire and you will be automatically checked out. After that you will have to check in again!",
            Keys.notification(NotificationCode.MaxStopStayDurationExceededWarning) to "You have not left the location for %CurrentDuration% minutes. Do you want to continue the trip?",
            Keys.notification(NotificationCode.MaxTravelTimeExceeded) to "You have exceeded the maximum travel time of %MaxDuration% minutes. You are now checked out. If you want to continue your ride, you will need to check in again.",
            Keys.notification(NotificationCode.MaxTravelTimeExceededLastWarning) to "You have been traveling by buses and trains for %CurrentDuration% minutes. After %MaxDuration% minutes, your ticket expires and you are automatically checked out. After that you will have to check in again!",
            Keys.notification(NotificationCode.MaxTravelTimeExceededWarning) to "You have been traveling on buses and trains for %CurrentDuration% minutes. After %MaxDuration% minutes, your ticket will expire.",
            Keys.notification(NotificationCode.MissingLocationPermission) to "Missing permission to access location services. You are now checked out.",
            Keys.notification(NotificationCode.RemindToCheckOut) to "Are you still traveling by bus or train? Do you want to continue your journey?",
            Keys.notification(NotificationCode.StoppedUsingPublicTransportBeOut) to "You will be checked out at %Stop% now.",
            Keys.notification(NotificationCode.StoppedUsingPublicTransportSuggestion) to "Did you get out of the vehicle? Remember to check out at the end of the ride.",
            Keys.notification(NotificationCode.StoppedUsingPublicTransportWarning) to "Obviously, you are no longer traveling by bus or train. You will be checked out at %Stop% in 2 minutes.",
            "Notification.Action.Continue" to "Continue riding.",
            "Notification.Action.CheckOut" to "Check out",
        )
    )

    /**
     * Resolves in two steps. First it looks up the current language's map and, if present, the key
     * in it. If either step yields null, it reads the key from the German map instead. For
     * example, with language "en", Keys.notification(NotificationCode.CheckOutStarted) gives "You
     * are now checked out at the %Stop% stop."; with a language such as "fr" that has no map, the
     * same key gives the German sentence. The !! relies on the "de" entry existing in translations
     * and would throw if it were removed. A key that is missing from both maps returns null.
     */
    override fun get(key: String): String? =
        translations[currentLanguageCode()]?.get(key)
            ?: translations["de"]!![key]

    /**
     * True whenever get finds text in the current language or in German. A true result therefore
     * does not mean the current language has its own entry; an English user can get true for a key
     * that only German defines.
     */
    override fun has(key: String): Boolean =
        get(key) != null
}
