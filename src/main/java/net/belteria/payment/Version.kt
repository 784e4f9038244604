/*
 * Holds build constants for this library's release number, source commit and build time.
 */
package net.belteria.payment

object Version {
    const val number = "0.0.10"
    const val commitHash = "93b92eb2d8d080e8683616b23fa9979b17e0288c"
    const val shortCommitHash = "93b92eb"
    const val timestamp = "2024-05-02T14:52:29+02:00"
}
