package net.belteria.ticketing.data.personalization

/**
 * Type of file that contains data for the ticket entitlement.
 */
enum class TicketEntitlementFileType {
    /**
     * JPG-File.
     */
    Jpg,
    /**
     * JPEG-File
     */
    Jpeg,
    /**
     * PNG-File
     */
    Png,
    /**
     * BMP-File
     */
    Bmp,
    /**
     * WEBP-File
     */
    Webp,
    /**
     * PDF-File
     */
    Pdf;

    /**
     * Mimetype for the different file types.
     */
    fun toMimeType(): String {
        // Jpg and Jpeg map to different strings, so a consumer matching only "image/jpeg" will not
        // recognise Jpg.
        return when (this) {
            Jpg -> "image/jpg"
            Jpeg -> "image/jpeg"
            Png -> "image/png"
            Bmp -> "image/bmp"
            Webp -> "image/webp"
            Pdf -> "application/pdf"
        }
    }
}
