/*
 * Implements profile creation by posting CreateProfileRequestData through
 * HTTP.Profile.createUserProfile and mapping its Result to an Int-or-error pair.
 */
package net.belteria.personalization.provider.network

import net.belteria.common.error.BelteriaError
import net.belteria.personalization.data.MainRequestParameters
import net.belteria.personalization.data.registry.create_profile.request.CreateProfileRequestData
import net.belteria.personalization.http.HTTP
import net.belteria.personalization.util.ErrorException

class DefaultRegistryNetworkProvider : RegistryNetworkProvider() {

    override suspend fun postCreateProfile(
        accessToken: String,
        postCreateProfileRequestData: CreateProfileRequestData,
        mainRequestParameters: MainRequestParameters
    ): Pair<Int?, BelteriaError?> {
        // Passes createProfileUrl when it is non-null and baseUrl otherwise. For example, with
        // createProfileUrl null the call gets baseUrl. Only this URL, not the whole
        // MainRequestParameters, is handed to the HTTP layer.
        return HTTP
            .Profile
            .createUserProfile(
                mainRequestParameters.createProfileUrl
                    ?: mainRequestParameters.baseUrl,
                accessToken,
                postCreateProfileRequestData
            ).let { result ->
                result.getOrNull() to if (result.isSuccess) null else (result.exceptionOrNull() as ErrorException).error
            }
    }

}
