package net.belteria.ticketing.http

import io.ktor.client.request.bearerAuth
import io.ktor.client.request.get
import io.ktor.client.request.url

import net.belteria.ticketing.http.model.personalization.GetTicketEntitlementsRequest

internal object HTTP {
    object PersonalizationModule {

        suspend fun requestTicketEntitlements(
            fullUrl: String,
            accessToken: String,
        ): Result<GetTicketEntitlementsRequest.Response> {
            // The merge runs only on success; a failed Result passes through unchanged.
            return handleResponse<GetTicketEntitlementsRequest.Response> {
                httpClient.get {
                    url(fullUrl)
                    bearerAuth(accessToken)
                }
            }.map { response ->
                response.copy(
                    entitlements = response.entitlements.map { entitlement ->
                        // Merge the single document and all non-empty entitlement documents into one list
                        val documents = mutableListOf<String>()
                        // The single document goes first, ahead of the entitlement documents in
                        // their own order; null or empty values are skipped.
                        if (!entitlement.document.isNullOrEmpty()) documents.add(entitlement.document)

                        if (!entitlement.entitlementDocument.isNullOrEmpty()) {
                            entitlement.entitlementDocument.forEach { document ->
                                if (document.document.isNotEmpty()) documents.add(document.document)
                            }
                        }

                        // Only documents is replaced; an entitlement with no non-empty document
                        // gets an empty list, never null.
                        entitlement.copy(
                            documents = documents,
                        )
                    }
                )
            }
        }
    }
}
