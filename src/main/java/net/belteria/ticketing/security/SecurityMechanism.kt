/*
 * A single check that Security asks for a locked or unlocked status.
 */
package net.belteria.ticketing.security

interface SecurityMechanism {
    fun getStatus(): SecurityStatus
}
