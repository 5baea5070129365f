/*
 * Describes a downloadable file by name, direct download address and size, with optional MD5 and
 * SHA-256 digest strings.
 */
package com.draritia.pppbase.models

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
open class BaseFile(
    open val name: String,
    @Json(name = "directDownloadUri")
    open val downloadURL: String,
    open val fileSize: Int
) {
    var md5: String? = null
    var sha256: String? = null
}
