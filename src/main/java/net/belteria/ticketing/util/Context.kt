package net.belteria.ticketing.util

/** The app's context; TicketManagerFactory.create sets it before anything here uses it. */
lateinit var context: net.belteria.common.util.Context
