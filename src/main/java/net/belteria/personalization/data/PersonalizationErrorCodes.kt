/*
 * The numeric codes that a PersonalizationError carries, from 1 to 4.
 */
package net.belteria.personalization.data

enum class PersonalizationErrorCodes (val code: Int) {
    UnknownPersonalizationError(1),
    NotLoggedIn(2),
    InvalidData(3),
    MissingMainRequestParameters(4);
}
