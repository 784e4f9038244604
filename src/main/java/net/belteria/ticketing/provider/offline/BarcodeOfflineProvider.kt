package net.belteria.ticketing.provider.offline

/** Keeps the barcodes of tickets on the device, by ticket (detail) id, so they show offline. */
interface BarcodeOfflineProvider {
    /** The barcode stored for the ticket, or "" when there is none. */
    fun getBarcode(ticketId: String): String
    /**
     * Stored under the same id that getBarcode and deleteBarcode take.
     */
    fun putBarcode(ticketId: String, barcode: String)
    fun deleteBarcode(ticketId: String)
    /**
     * Drops the barcodes of every ticket.
     */
    fun clearBarcodes()
}
