/*
 * Compile-time constants that identify this library build by version, build time and commit hash.
 */
package net.belteria.personalization

object Version {
      const val number: String = "2.1.12"
      const val timestamp: String = "2024-05-17T14:39:11+02:00"
      const val commitHash: String = "238d433a0e5b5dc9de6944c6f45c034582551fcb"
      const val shortCommitHash: String = "238d433"
}
