/*
 * Passes profile creation straight to the RegistryNetworkProvider given at construction and
 * returns its Pair unchanged, with no caching or token renewal.
 */
package net.belteria.personalization.repository

import net.belteria.common.error.BelteriaError
import net.belteria.personalization.data.MainRequestParameters
import net.belteria.personalization.data.registry.create_profile.request.CreateProfileRequestData
import net.belteria.personalization.provider.network.RegistryNetworkProvider

/**
 * The profile registry, as its network provider gives it.
 */
class DefaultRegistryRepository(private val networkProvider: RegistryNetworkProvider) {

    /**
     * The Int in the first slot is whatever the provider parses; nothing here interprets it.
     */
    suspend fun postCreateProfile(
        accessToken: String,
        postCreateProfileRequestData: CreateProfileRequestData,
        mainRequestParameters: MainRequestParameters
    ): Pair<Int?, BelteriaError?> =
        networkProvider.postCreateProfile(accessToken, postCreateProfileRequestData, mainRequestParameters)
}
