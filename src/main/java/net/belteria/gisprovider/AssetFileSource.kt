/*
 * Reads a named file from the app's assets, either whole, as a byte range, or as text decoded from
 * the whole file.
 */
package net.belteria.gisprovider

import android.content.Context

class AssetFileSource(private val ctx: Context,
                      private val fileName: String
) : FileSource {
  override fun readBytes(): ByteArray {
    val stream = ctx.assets.open(fileName)
    val bytes = stream.readBytes()
    stream.close()
    return bytes
  }

  override fun readSlice(range: IntRange): ByteArray {
    // The buffer holds the range's count, so 10..19 reads 10 bytes starting after the first ten
    // have been skipped.
    val bytes = ByteArray(range.count())
    val fileDescriptor = ctx.assets.openFd(fileName)
    val stream = fileDescriptor.createInputStream()
    stream.skip(range.first.toLong())
    stream.read(bytes, 0, range.count())
    stream.close()
    fileDescriptor.close()
    return bytes
  }

  override fun readString(): String {
    return String(readBytes())
  }
}
