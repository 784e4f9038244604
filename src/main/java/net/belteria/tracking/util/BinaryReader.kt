package net.belteria.tracking.util

import java.nio.ByteBuffer

/**
 * Reads big-endian values from [bytes] in order; each read moves on. A string is its length as
 * one unsigned byte, then its UTF-8 bytes.
 */
class BinaryReader(bytes: ByteArray) {
    /**
     * Wrapped buffers are big-endian by default.
     */
    private val buffer = ByteBuffer.wrap(bytes)

    val hasNext: Boolean get() = buffer.hasRemaining()

    /**
     * JvmName keeps these getters from clashing on the JVM with the functions getInt and getByte.
     */
    @get:JvmName("int")
    val int: Int get() = getInt()

    @get:JvmName("short")
    val short: Short get() = buffer.short

    @get:JvmName("byte")
    val byte: Byte get() = getByte()

    /**
     * Masked with 0xff so lengths 128 to 255 stay positive: the byte 0xC8 gives 200. The length
     * counts bytes, not characters.
     */
    @get:JvmName("variableLengthString")
    val variableLengthString: String get() = getString(buffer.get().toInt() and 0xff)

    /**
     * Throws BufferUnderflowException when fewer than four bytes are left.
     */
    fun getInt(): Int = buffer.int

    fun getByte(): Byte = buffer.get()

    fun getString(length: Int): String = String(ByteArray(length).also { buffer.get(it) }, Charsets.UTF_8)

    /** The bytes not read yet. */
    fun getBytes(): ByteArray = ByteArray(buffer.remaining()).also { buffer.get(it) }
}
