/*
 * Asks each mechanism in list order and returns the first locked status. With no mechanisms, as
 * from noChecks, it reports unlocked.
 */
package net.belteria.ticketing.security

class Security(private val mechanisms: List<SecurityMechanism>) {
    companion object {
        fun noChecks(): Security {
            return Security(emptyList())
        }
    }

    fun getStatus(): SecurityStatus {
        for(mechanism in mechanisms) {
            with(mechanism.getStatus()) {
                if(isLocked) {
                    return this
                }
            }
        }
        return SecurityStatus.unlocked
    }

}
