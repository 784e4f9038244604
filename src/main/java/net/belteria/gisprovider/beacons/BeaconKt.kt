/*
 * Builds a Beacon from a sender id string of the form type/uuid:major:minor, logging an error and
 * returning null when that id is empty.
 */
@file:JvmName("BeaconKt")

package net.belteria.gisprovider.beacons

import net.belteria.common.geo.Coordinate2d
import net.belteria.common.logger.Logging

fun Beacon.Companion.create(
    senderId: String,
    globalId: String,
    coord: Coordinate2d,
    level: Int,
    elevation: Int,
): Beacon? {

    if (senderId.isEmpty()) {
        Logging.logger("Beacon").error { "Can not create Beacon. senderId is empty! (globalId: $globalId, coord: $coord)" }
        return null
    }
    // senderId is expected as "type/uuid:major:minor", major and minor in hex
    val splittedSenderId = senderId.split("/")

    val type = splittedSenderId[0]
    val id = splittedSenderId[1].split(":")
    val uuid = id[0]
    // Major and minor are parsed as hex, and a part that isn't valid hex becomes 0: "00A1" gives
    // 161 and "zz" gives 0.
    val major = id[1].toIntOrNull(16) ?: 0
    val minor = id[2].toIntOrNull(16) ?: 0

    // The uuid is stored uppercased, so beacons whose uuids differ only in letter case compare by
    // major and minor alone.
    return Beacon(
        type,
        uuid.uppercase(),
        major,
        minor,
        globalId,
        level,
        elevation,
        coord
    )
}
