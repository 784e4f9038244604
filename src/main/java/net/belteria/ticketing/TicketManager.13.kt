package net.belteria.ticketing

import kotlinx.serialization.builtins.serializer
import net.belteria.common.util.DateTime
import net.belteria.ticketing.data.LoginParameters
import net.belteria.ticketing.data.shop.CreateCiBoOrderPayload
import net.belteria.ticketing.data.shop.CreateCiBoOrderResult
import net.belteria.ticketing.data.shop.SubscriptionInfo
import net.belteria.ticketing.data.shop.Voucher.Type.CiBoAdultVoucher
import net.belteria.ticketing.data.shop.Voucher.Type.CiBoBicycleVoucher
import net.belteria.ticketing.data.shop.Voucher.Type.CiBoChildVoucher
import net.belteria.ticketing.data.shop.Voucher.Type.CiBoVoucher
import net.belteria.ticketing.error.TicketingError
import net.belteria.ticketing.error.TicketingErrorCodes
import net.belteria.ticketing.http.model.ShopBackend
import net.belteria.ticketing.http.model.shop.CiBoTicketDetails
import net.belteria.ticketing.provider.network.DefaultShopNetworkProvider

abstract class TicketManager {
    private var shopBackend: ShopBackend? = null

    /**
     * sends a CreateCiBoOrderPayload to the shop-backend
     */
    suspend fun sendCreateCiBoOrderPayload(payload: CreateCiBoOrderPayload): LibResult<CreateCiBoOrderResult> {
        val authParams =
            getLoginParameters() ?: return LibResult(
                error = TicketingError(TicketingErrorCodes.NotLoggedIn.code, "")
            )
        val backend =
            shopBackend ?: return LibResult(
                error = TicketingError(TicketingErrorCodes.BackendNotConfigured.code, "")
            )
        var passedPayload: CreateCiBoOrderPayload = payload
        // A voucher code is checked before the order is sent; a failed check or an empty result
        // aborts the whole order instead of ordering without the voucher.
        payload.voucher?.let { voucherCode ->
            val voucherCheck = checkVoucher(voucherCode)
            if (voucherCheck.isError()) {
                // isError() is taken to mean error is set, so the non-null assertion relies on
                // that pairing inside LibResult.
                return LibResult(error = voucherCheck.error!!)
            }
            val voucher = voucherCheck.value ?: return LibResult(
                error = TicketingError(TicketingErrorCodes.InternalError.code, "")
            )
            // a voucher that does not fit the ordered passengers is dropped from the payload
            when (voucher.type) {
                // A general voucher fits any passenger mix, so the payload is left unchanged.
                CiBoVoucher -> {
                    // nothing to do
                }

                CiBoAdultVoucher -> {
                    // A missing count counts as zero, so numAdults = null and numAdults = 0 both
                    // drop the voucher; the order itself still goes through.
                    if ((passedPayload.numAdults ?: 0) == 0) {
                        logger.error { "Adult voucher ${voucher.type} used without adults: $passedPayload" }
                        // copy keeps every other field and clears only the voucher, so the rest of
                        // the order reaches the backend unchanged.
                        passedPayload = passedPayload.copy(voucher = null)
                    }
                }

                CiBoBicycleVoucher -> {
                    if ((passedPayload.numBikes ?: 0) == 0) {
                        logger.error { "Bicycle voucher used without bikes: $passedPayload" }
                        passedPayload = passedPayload.copy(voucher = null)
                    }
                }

                CiBoChildVoucher -> {
                    if ((passedPayload.numChildren ?: 0) == 0) {
                        logger.error { "Child voucher used without children: $passedPayload" }
                        passedPayload = passedPayload.copy(voucher = null)
                    }
                }

                else -> {
                    // Any other voucher type is not rejected; it is logged and removed, and the
                    // order is placed without it.
                    logger.error { "Unsupported voucher type: ${voucher.type}" }
                    passedPayload = passedPayload.copy(voucher = null)
                }
            }
        }
        // A new provider is built on every call from the backend read at the top, so a later
        // change to shopBackend only affects later calls.
        val (response, error) = DefaultShopNetworkProvider(backend).requestCreateCiBoOrder(
            payload = passedPayload,
            authKey = authParams.accessToken,
        )
        // A transport or backend error wins even when a response also came back; a response with
        // neither set becomes InternalError.
        return when {
            error != null -> {
                LibResult(error = error)
            }

            response != null -> {
                val orderId = response.orderId
                val redirectionUrl = response.redirectUrl
                LibResult(
                    value = CreateCiBoOrderResult(
                        orderId = orderId.toString(),
                        redirectUrl = redirectionUrl
                    )
                ).apply {
                    // The serializer is attached so the result value can be serialized without the
                    // caller knowing its type.
                    setValueSerializer(CreateCiBoOrderResult.serializer())
                }
            }

            else -> {
                LibResult(
                    error = TicketingError(TicketingErrorCodes.InternalError.code, "")
                )
            }
        }
    }

    /**
     * can only be used if user is properly logged in
     */
    suspend fun getSubscriptionContractEnd(ticketClass: String): LibResult<DateTime> {
        // Login is checked before the backend, so with neither present the caller gets
        // NotLoggedIn.
        val authParams: LoginParameters? = getLoginParameters()
        val shopBackendConfigured = shopBackend
        if (authParams == null) {
            return LibResult(
                error = TicketingError(TicketingErrorCodes.NotLoggedIn.code, "")
            )
        }
        if (shopBackendConfigured == null) {
            return LibResult(
                error = TicketingError(
                    TicketingErrorCodes.BackendNotConfigured.code,
                    "ShopBackend not configured",
                )
            )
        }
        // Only the ticket class is logged, never the access token.
        logger.debug("getSubscriptionContractEnd") { "ticketClass: $ticketClass" }
        val (contractEndDate, error) =
            DefaultShopNetworkProvider(shopBackendConfigured).requestSubscriptionContractEnd(
                ticketClass = ticketClass,
                authKey = authParams.accessToken
            )
        // The end date is logged before the error check, so it shows up in the log even when an
        // error is returned as well.
        if (contractEndDate != null) {
            logger.debug { "contract end: $contractEndDate" }
        }
        return when {
            error != null -> {
                LibResult(error = error)
            }

            contractEndDate != null -> {
                LibResult(value = contractEndDate).apply {
                    setValueSerializer(DateTime.serializer())
                }
            }

            else -> {
                LibResult(
                    error = TicketingError(TicketingErrorCodes.InternalError.code, "")
                )
            }
        }
    }

    /**
     * Uses the same order of checks as getSubscriptionContractEnd: login first, then backend, then
     * one request.
     */
    suspend fun getSubscriptionInfo(ticketClass: String): LibResult<SubscriptionInfo> {
        val authParams: LoginParameters? = getLoginParameters()
        val shopBackendConfigured = shopBackend
        if (authParams == null) {
            return LibResult(
                error = TicketingError(TicketingErrorCodes.NotLoggedIn.code, "")
            )
        }
        if (shopBackendConfigured == null) {
            return LibResult(
                error = TicketingError(
                    TicketingErrorCodes.BackendNotConfigured.code,
                    "ShopBackend not configured",
                )
            )
        }
        logger.debug("getSubscriptionInfo") { "ticketClass: $ticketClass" }
        val (subInfo, error) =
            DefaultShopNetworkProvider(shopBackendConfigured).requestSubscriptionInfo(
                ticketClass = ticketClass,
                authKey = authParams.accessToken,
            )
        return when {
            error != null -> {
                LibResult(
                    error = error
                )
            }

            subInfo != null -> {
                logger.debug { "subscription info: $subInfo" }
                // The network model is copied field by field into the public SubscriptionInfo, so
                // fields outside these three never reach the caller.
                LibResult(
                    value = SubscriptionInfo(
                        billingDate = subInfo.billingDate,
                        terminationDate = subInfo.terminationDate,
                        barcodeGenerateDate = subInfo.barcodeGenerateDate
                    )
                ).apply {
                    setValueSerializer(SubscriptionInfo.serializer())
                }
            }

            else -> {
                LibResult(
                    error = TicketingError(TicketingErrorCodes.InternalError.code, "")
                )
            }
        }
    }

    /**
     * The Boolean value is the backend's success flag; a false value is still a successful
     * LibResult, not an error.
     */
    suspend fun sendCancelSubscriptionRequest(ticketId: String): LibResult<Boolean> {
        val authParams: LoginParameters? = getLoginParameters()
        val shopBackendConfigured = shopBackend
        if (authParams == null) {
            return LibResult(
                error = TicketingError(TicketingErrorCodes.NotLoggedIn.code, "")
            )
        }
        if (shopBackendConfigured == null) {
            return LibResult(
                error = TicketingError(
                    TicketingErrorCodes.BackendNotConfigured.code,
                    "ShopBackend not configured",
                )
            )
        }
        logger.debug(
            "sendCancelSubscriptionRequest"
        ) { "ticketId: $ticketId" }
        val (response, error) = DefaultShopNetworkProvider(shopBackendConfigured).cancelSubscription(
            ticketId = ticketId, authKey = authParams.accessToken
        )
        return when {
            error != null -> {
                LibResult(
                    error = error
                )
            }

            // Only a missing response with no error counts as InternalError; success = false is
            // passed through as it is.
            response != null -> {
                LibResult(value = response.success).apply {
                    setValueSerializer(Boolean.serializer())
                }
            }

            else -> {
                LibResult(
                    error = TicketingError(TicketingErrorCodes.InternalError.code, "")
                )
            }
        }
    }

    /**
     * Unlike the subscription calls, this checks login before reading shopBackend and returns an
     * empty message for BackendNotConfigured.
     */
    suspend fun getCiBoTicketDetails(id: String): LibResult<CiBoTicketDetails> {
        val authParams: LoginParameters? = getLoginParameters()
        if (authParams == null) {
            return LibResult(
                error = TicketingError(TicketingErrorCodes.NotLoggedIn.code, "")
            )
        }
        val backend = shopBackend
        if (backend == null) {
            return LibResult(
                error = TicketingError(TicketingErrorCodes.BackendNotConfigured.code, "")
            )
        }

        // The id is trimmed so stray spaces around it, for example from a pasted id, do not reach
        // the request; an empty or blank id is still sent.
        val (details, error) = DefaultShopNetworkProvider(backend).requestCiBoTicketDetails(
            ticketId = id.trim(), authKey = authParams.accessToken
        )
        return when {
            error != null -> {
                LibResult(error = error)
            }

            details != null -> {
                LibResult(value = details).apply {
                    setValueSerializer(CiBoTicketDetails.serializer())
                }
            }

            else -> {
                LibResult(error = TicketingError(TicketingErrorCodes.InternalError.code, ""))
            }
        }
    }
}
