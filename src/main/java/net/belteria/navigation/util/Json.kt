package net.belteria.navigation.util

import kotlinx.serialization.json.Json
import net.belteria.common.util.jsonCommonParser

/** The navigation's JSON: the common parser. */
internal val jsonNavigationParser: Json = jsonCommonParser
