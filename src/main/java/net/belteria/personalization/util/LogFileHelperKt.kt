@file:JvmName("LogFileHelperKt")

package net.belteria.personalization.util

import net.belteria.common.logger.LogFileHelper
import net.belteria.common.util.Context

/**
 * Every personalization log file helper uses the "BELTERIA_PERSONALIZATION" name.
 */
internal fun LogFileHelper(context: Context) = LogFileHelper("BELTERIA_PERSONALIZATION", context)
