/*
 * Marks classes whose JSON keys httpJson leaves uncapitalized.
 */
package net.belteria.personalization.http

import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.SerialInfo

@OptIn(ExperimentalSerializationApi::class)
@SerialInfo
@Target(AnnotationTarget.CLASS)
annotation class LowerCaseAPI
