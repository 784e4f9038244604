@file:JvmName("LogFileHelperKt")

package net.belteria.payment

import net.belteria.common.logger.LogFileHelper
import net.belteria.common.util.Context

/**
 * Every payment log file helper uses the "BELTERIA_PAYMENT" name.
 */
internal fun LogFileHelper(context: Context) = LogFileHelper("BELTERIA_PAYMENT", context)
