package net.belteria.tracking

import net.belteria.common.logger.Logging
import net.belteria.common.util.Context

/**
 * The tiles of the GIS data, each a file parsed into its records.
 */
object TileProvider {
    abstract class Parser<T>(val fileName: String, val context: Context) {
        protected val logger = Logging.logger("TileProvider.Parser")

        abstract fun parseBytes(byteArray: ByteArray): List<T>
    }
}
