@file:JvmName("LogFileHelperKt")

package net.belteria.ticketing.util

import net.belteria.common.logger.LogFileHelper
import net.belteria.common.util.Context

/** Every ticketing log file helper uses the "BELTERIA_TICKETING" name. */
internal fun LogFileHelper(context: Context) = LogFileHelper("BELTERIA_TICKETING", context)
