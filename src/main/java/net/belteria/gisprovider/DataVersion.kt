/*
 * Holds a GIS data set's version details and counts, decoded from JSON text supplied by a
 * FileSource; the asset path reads gis/version.json.
 */
package net.belteria.gisprovider

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import net.belteria.common.util.Context

@Serializable
data class DataVersion(
  val format: Int,
  val name: String,
  val date: Int,
  val time: Int,
  val mapName: String,
  val mapUnit: Int,
  val checkSum: Int,
  val stops: Int,
  val links: Int,
  val beacons: Int
) {
  companion object {
    internal fun fromSource(source: FileSource): DataVersion {
      // Decoding throws if any of the ten fields is missing, since none has a default, or if
      // unknown keys appear under the default Json settings.
      val string = source.readString()
      return Json.decodeFromString(serializer(),string)
    }

    /**
     * Reads the version file of the GIS data from the app's assets.
     */
    fun fromContext(context: Context): DataVersion = fromSource(AssetFileSource(context.ctx, "gis/version.json"))
  }

}
