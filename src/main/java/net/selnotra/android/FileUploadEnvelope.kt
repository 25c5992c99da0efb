/*
 * Describes an uploaded file by its id, with an optional byte size.
 */
package net.selnotra.android

data class FileUploadEnvelope(
    val id: String = "",
    val byteSize: Int? = null,
)
