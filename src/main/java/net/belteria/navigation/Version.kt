/*
 * Holds compile-time constants that identify the build: version number, timestamp and commit
 * hashes.
 */
package net.belteria.navigation

object Version {

    const val NUMBER = "2.0.51"
    const val TIMESTAMP = "2024-05-16T12:28:19+02:00"
    const val COMMITHASH = "bd0619f9c97122ee63ee7782c945015d1d2ceed4"
    const val SHORTCOMMITHASH = "bd0619f"
}
