package net.belteria.common.util

import net.belteria.common.io.File

/** The app's Android context, as the libraries hand it around. */
class Context(val ctx: android.content.Context) {
    val resourcesManager = ResourcesManager(ctx)
}

/** The folders the libraries keep files in. */
class ResourcesManager(private val ctx: android.content.Context) {
    /**
     * The app's cache folder, which the system may clear.
     */
    fun tempFolder(): String = ctx.cacheDir.absolutePath

    /** A file at [path], relative to the app's files folder. */
    fun createFileInDocumentsFolder(path: String) = File(java.io.File(ctx.filesDir, path).absolutePath)
}
