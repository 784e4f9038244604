package net.belteria.gisprovider

/**
 * A data file of the GIS provider, read whole, as a slice or as text.
 */
interface FileSource {
    fun readBytes(): ByteArray

    /**
     * IntRange includes both ends, so 0..3 asks for four bytes.
     */
    fun readSlice(range: IntRange): ByteArray

    fun readString(): String
}
