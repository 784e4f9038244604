/*
 * Asks for notification permission through the common Permissions helper, passing the context's
 * ctx.
 */
package net.belteria.push.util

import net.belteria.common.util.Context
import net.belteria.common.util.Permissions
import net.belteria.common.util.requestNotificationPermission

suspend fun checkPermission(context: Context) {
    Permissions.requestNotificationPermission(context.ctx)
}
