package net.belteria.personalization.http

/**
 * Keeps JSON keys exactly as declared instead of capitalising their first letter.
 */
@Target(AnnotationTarget.CLASS)
annotation class LowerCaseAPI
