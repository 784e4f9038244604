package net.belteria.cibo

/**
 * The errors the library reports; the name builds the i18n key (Keys.error), the code is sent
 * with the message.
 */
enum class ErrorCode(val code: Int) {
    /**
     * The code is sent with each message, so keep every number fixed and unique. Renaming a
     * constant changes its i18n key.
     */
    UnknownError(1),
    RequestFailed(2),
    RequestTimeOut(3),
    NoInternetConnection(4),
    UserNotLoggedIn(5),
    UserBlocked(6),
    RegistrationIncomplete(7),
    UserDataOrganizationNameNotAvailable(8),
    ActiveCheckIn(9),
    NoActiveCheckIn(10),
    InvalidTrafficNetwork(11),
    StopNotMatchingCoordinate(12),
    NoStopsNearby(13),
    NoOrderWindowAvailable(14),
    NoPaymentProviderAvailable(15),
    NoPaymentProviderAvailableForUser(16),
    LocationServicesDisabled(17),
    MissingLocationPermission(18),
    ReducedAccuracyLocations(19),
    DetectedMockLocation(20),
}
