/*
 * Describes the upload of one trip's tracking events, together with device and app details, and
 * builds those details from the platform context.
 */
package net.belteria.tracking

import kotlinx.serialization.Serializable
import net.belteria.common.util.Context
import net.belteria.common.util.DateTime
import net.belteria.common.util.DeviceInfo

/**
 * The events of one trip as they are uploaded, with the device and app they come from.
 */
@Serializable
data class Bundle(
    val deviceToken: String,
    val tripId: String,
    val additionalInfo: AdditionalInfo,
    val timestamps: Timestamps,
    val events: List<Event>,
) {
    @Serializable
    data class AdditionalInfo(
        val os: String,
        val osVersion: String,
        val deviceModel: String,
        val appIdentifier: String,
        val appVersion: String,
    ) {
        /**
         * Left empty so that createWithContext can be declared as an extension on it.
         */
        companion object
    }

    @Serializable
    data class Timestamps(
        val firstEvent: DateTime,
        val lastEvent: DateTime,
        val createdAt: DateTime,
    )

    companion object
}

/**
 * Reads a new DeviceInfo on each call and copies its fields one to one into AdditionalInfo.
 */
fun Bundle.AdditionalInfo.Companion.createWithContext(context: Context): Bundle.AdditionalInfo =
    DeviceInfo(context).let {
        Bundle.AdditionalInfo(
            os = it.name,
            osVersion = it.version,
            deviceModel = it.deviceModel,
            appIdentifier = it.appIdentifier,
            appVersion = it.appVersion,
        )
    }
