package net.belteria.payment.backend

import kotlin.Result
import net.belteria.payment.ErrorException
import net.belteria.payment.error
import net.belteria.payment.api.API
import net.belteria.payment.http.AddressData
import net.belteria.payment.http.AllCustomerResult
import net.belteria.payment.http.CreditDetail
import net.belteria.payment.http.CustomerPaymentInfo
import net.belteria.payment.http.CustomerResult
import net.belteria.payment.http.CustomerTokenize
import net.belteria.payment.http.FavourPaymentMethod
import net.belteria.payment.http.PayMethod
import net.belteria.payment.http.PaymentAgreementInfo
import net.belteria.payment.http.PaymentMethod

@JvmName("CustomerPaymentInfo2PublicApi")
fun CustomerPaymentInfo2PublicApi(result: Result<CustomerPaymentInfo.Response>): Result<API.CustomerPaymentInfo.Response> {
    if (result.isFailure) {
        // A failure is assumed to carry an ErrorException; any other throwable makes this cast
        // throw instead of returning a failed Result.
        return Result.error((result.exceptionOrNull() as ErrorException).error)
    }
    // Safe to force because the failure case has already returned, so a value is present.
    val httpRes = result.getOrNull()!!

    val address = httpRes.address
    // A missing registration list becomes an empty list, while missing address and agreement infos
    // stay null.
    val regs = httpRes.allCustomerResults ?: emptyList()
    val paymentAgreementInfos = httpRes.paymentAgreementInfos

    return Result.success(
        API.CustomerPaymentInfo.Response(
            address?.convert(),
            regs.map { it.convert() },
            paymentAgreementInfos?.map { it.convert() }
        )
    )
}
fun API.FavourPaymentMethod.Request.convert(): FavourPaymentMethod.Payload = FavourPaymentMethod.Payload(
    customerId, PaymentMethod.fromInt(paymentMethod.ordinal), paymethodId, providerName, userId
)

@JvmName("FavourPaymentMethod2PublicApi")
fun FavourPaymentMethod2PublicApi(result: Result<FavourPaymentMethod.Response>): Result<API.FavourPaymentMethod.Response> {
    if (result.isFailure) {
        return Result.error((result.exceptionOrNull() as ErrorException).error)
    }
    val httpRes = result.getOrNull()!!

    return Result.success(
        API.FavourPaymentMethod.Response(
            httpRes.success ?: false
        )
    )
}
fun AddressData.convert(): net.belteria.payment.data.AddressData = net.belteria.payment.data.AddressData(
    this.firstName,
    this.lastName,
    this.gender,
    this.streetAddress,
    this.countryCode,
    this.postalCode,
    this.locality,
    this.email,
    this.dob
)
fun AllCustomerResult.convert() = net.belteria.payment.data.AllCustomerResult(
    this.paymentProvider,
    this.active,
    this.customerResult?.convert()
)
fun CustomerResult.convert() = net.belteria.payment.data.CustomerResult(
    this.status?.let { net.belteria.payment.data.Status.fromInt(this.status.ordinal) },
    this.statusDate,
    this.balance,
    this.paymentMethod?.let { net.belteria.payment.data.PaymentMethod.fromInt(this.paymentMethod.ordinal) },
    this.paymentMethodLabel,
    this.customerId,
    this.pairingKey,
    this.paymethods?.map { it.convert() },
    this.integratedPaymentPossible,
    this.error
)

fun PayMethod.convert() = net.belteria.payment.data.PayMethod(
    this.paymethodId,
    this.isSettlement,
    this.isFavorite,
    this.paymethodLabel,
    this.status?.let { net.belteria.payment.data.Status.fromInt(this.status.ordinal) },
    this.paymentMethod?.let { net.belteria.payment.data.PaymentMethod.fromInt(this.paymentMethod.ordinal) }
)

fun PaymentAgreementInfo.convert() = net.belteria.payment.data.PaymentAgreementInfo(
    this.payerName,
    this.payerEmail,
    this.paymentAgreementRelation,
    this.confirmedOn,
    this.validUntil,
    this.creditDetail?.map { it.convert() },
    this.active,
)

fun CreditDetail.convert() = net.belteria.payment.data.CreditDetail(
    this.creditLimit,
    this.creditType,
    this.creditObject,
    this.validFrom,
    this.validUntil,
    this.creditValidFrom,
    this.creditValidUntil,
    this.creditPeriod,
    this.ticketClass,
    this.ticketName,
    this.tariff,
    this.usedCredit,
    this.paymentAgreementCreditId
)
@JvmName("TokenizeResult2PublicApi")
fun TokenizeResult2PublicApi(result: Result<CustomerTokenize.Response>): Result<API.CustomerTokenize.Response> {
    if (result.isFailure) {
        return Result.error((result.exceptionOrNull() as ErrorException).error)
    }
    val httpRes = result.getOrNull()!!

    // Fields are passed through unchanged, including nulls, unlike the favour response which
    // defaults its flag.
    return Result.success(
        API.CustomerTokenize.Response(
            httpRes.unknownPaymentProvider,
            httpRes.redirectUrl,
            httpRes.requiresDob,
            httpRes.success
        )
    )
}
