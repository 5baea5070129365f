/*
 * Models a document set whose identity is the constructor pair id and setMeta, with mutable
 * version, size, date and publication fields that start at fixed defaults. PubLevel maps integer
 * codes to levels, and PubLevelJsonAdapter converts those codes to and from JSON.
 */
package com.draritia.pppbase.models

import com.squareup.moshi.FromJson
import com.squareup.moshi.JsonClass
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.ToJson

@JsonClass(generateAdapter = true)
class DocumentSet(val id: Int, val setMeta: Int)
{
    var originSetNotDeleted: Int? = null
    var cumulativeFileSize: Int = 0
    var majorVersion: String = ""
    var minorVersion: String = ""
    var revisionVersion: String = ""
    var pubLevel: PubLevel = PubLevel.PUBLISHED
    var qaDate: String = ""
    var publishedDate: String? = null
    var receiptAckText: String? = null
    var acknowledgmentSetID: Int? = null

    // Custom equality based on id AND setMeta
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is DocumentSet) return false
        return id == other.id && setMeta == other.setMeta
    }

    /**
     * This uses the same two fields as equals, so equal sets hash alike, and edits to the var
     * fields never change the hash. For example, id 2 and setMeta 3 give 31*2+3 = 65.
     */
    override fun hashCode(): Int {
        var result = id
        result = 31 * result + setMeta
        return result
    }

    override fun toString(): String {
        return "DocumentSet(id=$id, setMeta=$setMeta)"
    }

    @JsonClass(generateAdapter = false)
    enum class PubLevel(val value: Int) {
        PUBLISHED(1),
        QA(2),
        RETIRED(3),
        EDIT(4),
        DELETED(5),
        IMPORTING(6);

        companion object {
            fun fromValue(value: Int): PubLevel? = entries.firstOrNull { it.value == value }
        }
    }

    class PubLevelJsonAdapter {
        @FromJson
        fun fromJson(value: Any): PubLevel? {
            // A number read as Any can arrive as Double, so 2.0 maps to 2 (QA) and 2.9 is cut down
            // to 2. Any other JSON type throws, and a code that matches no level returns null.
            val intValue = when (value) {
                is Int -> value
                is Double -> value.toInt()
                else -> throw JsonDataException("Expected a number but was ${value::class.java.simpleName}")
            }
            return PubLevel.fromValue(intValue)
        }

        @ToJson
        fun toJson(pubLevel: PubLevel): Int {
            return pubLevel.value
        }
    }

}
