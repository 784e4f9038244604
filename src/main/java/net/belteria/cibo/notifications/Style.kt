package net.belteria.cibo.notifications

import android.content.Context

/** How the library's notifications look: the app's icon, in the accent colour. */
object Style {
    /**
     * This is the icon declared for the app itself.
     */
    fun icon(ctx: Context): Int = ctx.applicationInfo.icon

    /**
     * The colour is a fixed opaque ARGB value. toInt keeps the bits, so the Int is negative.
     */
    fun color(ctx: Context): Int = 0xFF005CA9.toInt()
}
