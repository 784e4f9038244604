/*
 * Checks that the paypal_magnus_plugin channel answers getPairingID with exactly 32 lowercase
 * hexadecimal characters, and answers any other method, here getVersion, with NotImplemented.
 */
package net.belteria.paypal_magnus_plugin

import net.belteria.host.Host
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PaypalMagnusPluginTest {
    @Test
    fun getPairingIdAnswersTheRiskComponentsIdAndOtherMethodsAreNotImplemented() {
        val host = Host()
        val answer = host.call("paypal_magnus_plugin", "getPairingID", null) as Host.Answer.Success
        assertTrue((answer.value as String).matches(Regex("[0-9a-f]{32}")))
        assertEquals(Host.Answer.NotImplemented, host.call("paypal_magnus_plugin", "getVersion", null))
    }
}
