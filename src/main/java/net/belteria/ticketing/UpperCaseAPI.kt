/*
 * Marker annotation for classes, kept at runtime so reflection can read it.
 */
package net.belteria.ticketing

@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.CLASS)
annotation class UpperCaseAPI
