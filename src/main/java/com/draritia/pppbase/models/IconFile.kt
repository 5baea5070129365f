/*
 * Describes an icon file that serialises its download URL under directDownloadUri and can also be
 * built from a table-of-contents map.
 */
package com.draritia.pppbase.models

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
class IconFile(override val name: String,
               @Json(name = "directDownloadUri") override val downloadURL: String,
               override val fileSize: Int) : BaseFile(name, downloadURL, fileSize)
{
    /**
     * Missing or wrongly typed entries throw on the casts, and size accepts any Number, which
     * toInt truncates.
     */
    constructor(tocDict: Map<*, *>) : this(
        name = tocDict["file"] as String,
        downloadURL = tocDict["url"] as String,
        fileSize = (tocDict["size"] as Number).toInt()
    ) {
        md5 = tocDict["md5"] as String
    }

}
