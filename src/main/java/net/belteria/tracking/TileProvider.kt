package net.belteria.tracking

import net.belteria.common.logger.Logging
import net.belteria.common.util.Context
import net.belteria.gisprovider.AssetFileSource

/**
 * The tiles of the GIS data, each a file parsed into its records.
 */
object TileProvider {
    /**
     * [fileName] is a path in the app's assets.
     */
    abstract class Parser<T>(val fileName: String, val context: Context) {
        protected val logger = Logging.logger("TileProvider.Parser")

        /**
         * Gets the whole file at once; TileProvider.load passes any read or parse failure on to
         * its caller.
         */
        abstract fun parseBytes(byteArray: ByteArray): List<T>
    }

    /** The records of [parser]'s tile, read from the app's assets. */
    fun <T> load(parser: Parser<T>): List<T> = parser.parseBytes(AssetFileSource(parser.context.ctx, parser.fileName).readBytes())
}
