/*
 * Keeps one product list in a JSON file under the documents folder, with a separate file for
 * direct lists. Every read goes through currentEntry. Its getter loads the file once into an
 * in-memory backing field and serves that copy afterwards. Its setter updates the backing field
 * first, then rewrites or deletes the file. Each entry also carries a timestamp that later list
 * updates keep.
 */
package net.belteria.ticketing.util.ticketstorage

import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.nullable
import net.belteria.common.io.FileManager
import net.belteria.common.logger.Logging
import net.belteria.common.util.DateTime
import net.belteria.common.util.ISO8601DateTimeSerializer
import net.belteria.common.util.jsonNonstrict
import net.belteria.ticketing.Product
import net.belteria.ticketing.util.context

private val productListLogger by lazy { Logging.logger("TicketStorage") }

internal class ProductListFilePersistence(isDirectList: Boolean) {

    @Serializable
    private data class Entry(
        @Serializable(with = ISO8601DateTimeSerializer::class)
        val timestamp: DateTime,
        val productList: List<Product>
    )

    /**
     * The constructor flag picks which of the two files this instance reads and writes.
     */
    private val productListFile = if (isDirectList) {
        context.resourcesManager.createFileInDocumentsFolder("shop/storage/productlist_dv.json")
    } else {
        context.resourcesManager.createFileInDocumentsFolder("shop/storage/productlist_na.json")
    }

    init {

        // Creates the file's parent folder, which is its path up to the last slash, so later
        // writes have a directory.
        FileManager.mkdirs(productListFile.path().substringBeforeLast('/'))
    }

    private var currentEntryBacking : Entry? = null
    private var currentEntry: Entry?
        get() {

            try {
                // The file is read only when nothing is cached. A missing file yields null. A
                // decoded null is cached as null, so the next access reads the file again.
                return currentEntryBacking ?: let {

                    val fileContent = if (productListFile.exists()) {
                        productListFile.readText()
                    } else {
                        null
                    }
                    if (fileContent == null) {
                        null
                    } else {
                        jsonNonstrict.decodeFromString(Entry.serializer().nullable, fileContent)
                            .also { currentEntryBacking = it }
                    }
                }
            } catch (e: Throwable) {
                // Any read or decode failure is logged, the file is deleted and null is returned,
                // so a corrupt file is dropped instead of failing on every access.
                productListLogger.error(e) { "Failed to decode saved productlist in file ${productListFile.path()}" }
                productListFile.remove()
                return null
            }
        }
        set(value) {

            // The memory copy changes before the file does, so it holds the new value even if the
            // write below fails.
            currentEntryBacking = value

            if (value == null) {
                productListFile.remove()
            } else {
                try {
                    val content = jsonNonstrict.encodeToString(Entry.serializer(), value)
                    with(productListFile) {
                        // Write failures are only logged, leaving memory and file out of step.
                        create()
                        write(content)
                        close()
                    }
                } catch (e: Throwable) {
                    productListLogger.error(e) { "Failed to save productlist in file ${productListFile.path()}" }
                }
            }
        }

    fun getProductList(): List<Product>? = currentEntry?.productList

    /**
     * An existing entry keeps its original timestamp. Only a first save, or one after clear,
     * stamps the current time.
     */
    fun setProductList(productList: List<Product>) {
        with(currentEntry) {
            if (this == null) {
                currentEntry = Entry(DateTime(), productList)
            } else {
                currentEntry = this.copy(productList = productList)
            }
        }
    }

    /**
     * Drops the cached copy and deletes the file through the setter.
     */
    fun clear() {
        currentEntry = null
    }

}
