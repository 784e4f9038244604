/*
 * Keeps a map from purchase id to barcode in memory and stores it as one JSON string in
 * MultiplatformSettings. The map is loaded once, when the object is created. putBarcode and
 * deleteBarcode then rewrite the whole stored string through saveMap, and clearBarcodes removes
 * the stored entry directly.
 */
package net.belteria.ticketing.provider.offline

import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.encodeToString

import net.belteria.ticketing.jsonTicketingParser
import net.belteria.ticketing.util.MultiplatformSettings

class BarcodeOfflineProviderImpl: BarcodeOfflineProvider {
    private val barcodeMapKey = "BarcodeMapKey"
    private val multiplatformSettings = MultiplatformSettings()
    /**
     * An empty stored string counts as no saved map, so the map starts empty.
     */
    private var barcodeMap : MutableMap<String, String> = run {
        val raw = multiplatformSettings.getString(barcodeMapKey)
        if(raw.isNotEmpty()) {
            jsonTicketingParser.decodeFromString(MapSerializer(String.serializer(), String.serializer()), raw) as MutableMap<String, String>
        } else {
            mutableMapOf()
        }
    }

    private fun saveMap() {
        if(barcodeMap.isEmpty()) {
            // nothing left to store, drop the persisted map as well
            multiplatformSettings.remove(barcodeMapKey)
            return
        }
        val raw = jsonTicketingParser.encodeToString(barcodeMap)
        multiplatformSettings.setString(barcodeMapKey, raw)
    }

    override fun getBarcode(purchaseId: String): String {
        // An unknown purchase id gives an empty string, never null.
        return barcodeMap[purchaseId] ?: ""
    }

    override fun putBarcode(purchaseId: String, barcode: String) {
        barcodeMap[purchaseId] = barcode
        saveMap()
    }

    override fun deleteBarcode(purchaseId: String) {
        barcodeMap.remove(purchaseId)
        saveMap()
    }

    override fun clearBarcodes() {
        barcodeMap.clear()
        multiplatformSettings.remove(barcodeMapKey)
    }

}
