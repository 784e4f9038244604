/*
 * Abstract contract for creating a user profile over the network, returning an Int or a
 * BelteriaError.
 */
package net.belteria.personalization.provider.network

import net.belteria.common.error.BelteriaError
import net.belteria.personalization.data.MainRequestParameters
import net.belteria.personalization.data.registry.create_profile.request.CreateProfileRequestData

abstract class RegistryNetworkProvider {

    /**
     * DefaultRegistryNetworkProvider supplies the implementation.
     */
    abstract suspend fun postCreateProfile(
        accessToken: String,
        postCreateProfileRequestData: CreateProfileRequestData,
        mainRequestParameters: MainRequestParameters
    ): Pair<Int?, BelteriaError?>

}
