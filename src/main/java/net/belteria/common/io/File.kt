package net.belteria.common.io

/** A text file by path: [create] starts it empty, [write] appends, [close] ends the writing. */
class File(private val path: String) {
    private val file = java.io.File(path)
    private var writer: java.io.Writer? = null

    fun path() = path

    fun exists() = file.exists()

    fun create() {
        // An earlier writer is closed first so its buffered text is written before the file is
        // truncated.
        close()
        file.parentFile?.mkdirs()
        writer = file.bufferedWriter()
    }

    /**
     * Without [create], this opens the file in append mode once and keeps that writer until
     * [close]. Written text may stay buffered until then.
     */
    fun write(content: String) {
        (writer ?: file.also { it.parentFile?.mkdirs() }.let { java.io.FileWriter(it, true) }.also { writer = it }).write(content)
    }

    fun close() {
        writer?.close()
        // Cleared so a later [write] opens a new appending writer.
        writer = null
    }

    /** Null when the file can't be read. */
    fun readText(): String? = runCatching { file.readText() }.getOrNull()

    fun remove() = file.delete()
}

object FileManager {
    /** The names of the entries of a folder; empty when there is none. */
    fun ls(folder: String): List<String> = java.io.File(folder).list()?.sorted().orEmpty()

    fun mkdirs(path: String) = java.io.File(path).mkdirs()
}
