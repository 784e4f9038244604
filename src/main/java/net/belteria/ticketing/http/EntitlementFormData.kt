/*
 * Builds the multipart body of an entitlement upload as a function over a FormBuilder: an optional
 * JSON Annotation part built from the upload data, then one file part per image holding its
 * Base64-decoded bytes.
 */
package net.belteria.ticketing.http

import io.ktor.client.request.forms.FormBuilder
import io.ktor.client.request.forms.append
import io.ktor.utils.io.core.writeFully

import net.belteria.common.http.Base64
import net.belteria.common.util.jsonNonstrict
import net.belteria.ticketing.api.EntitlementUploadData
import net.belteria.ticketing.data.personalization.Annotation
import net.belteria.ticketing.data.personalization.toAnnotationTicketData

internal class EntitlementFormData(val uploadData: EntitlementUploadData) : (FormBuilder) -> Unit {


    override fun invoke(formData: FormBuilder) {

        // The Annotation part is sent only when an annotation value or a ticket is present. Its
        // media type comes from the first image, so images must not be empty here or first()
        // throws.
        if (uploadData.annotationValue != null || uploadData.ticket != null) {

            formData.append("Annotation",
                jsonNonstrict.encodeToString(
                    Annotation.serializer(),
                    Annotation(
                        mediaType = uploadData.images.first().mimeType.toMimeType(),
                        gender = uploadData.annotationValue,
                        productCode = uploadData.annotationValue,
                        ticketData = uploadData.ticket?.toAnnotationTicketData()
                    )))
        }

        // Parts keep the image order and share the "files" key, named by index: three images give
        // entitlement0.jpg, entitlement1.jpg and entitlement2.jpg.
        uploadData.images.forEachIndexed { index, imageData ->
            belteriaLogger.debug { "element.data=${imageData.data}" }
            val byteArray = Base64.decodeFromBase64(imageData.data)
            belteriaLogger.debug { "bytearray size=${byteArray.size}" }
            formData.append("files", "entitlement$index.jpg") { writeFully(byteArray) }
        }
    }
}
