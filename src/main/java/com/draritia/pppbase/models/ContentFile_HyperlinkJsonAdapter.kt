/*
 * Converts ContentFile.Hyperlink to and from a JSON object with Moshi, using one delegate adapter
 * per property type; targetUID and targetUIDPage share the nullable Int adapter. Reading keeps
 * each known name in a local, skips unknown names, and fails if rect or pageNumber is missing or
 * null. A bitmask records whether isStripped was present. If it was, the constructor is called
 * directly; if not, a reflected Kotlin default-argument constructor is looked up once, cached, and
 * told through the mask to use isStripped's default.
 */
package com.draritia.pppbase.models

import com.draritia.pppbase.models.ContentFile.Hyperlink
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

import java.lang.reflect.Constructor

class ContentFile_HyperlinkJsonAdapter(moshi: Moshi) : JsonAdapter<Hyperlink>() {
    /**
     * The order of names here sets the indexes that selectName returns in fromJson: 0 is rect, 5
     * is isStripped, and -1 means an unlisted name.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("rect", "targetURI", "targetUID", "targetUIDPage", "pageNumber", "isStripped")

    private val rectAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "rect")
    private val targetURIAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java, emptySet(), "targetURI")
    private val targetUIDAdapter: JsonAdapter<Int?> = moshi.adapter(Int::class.javaObjectType, emptySet(), "targetUID")
    private val pageNumberAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java, emptySet(), "pageNumber")
    private val isStrippedAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.java, emptySet(), "isStripped")

    @Volatile
    private var cachedConstructor: Constructor<Hyperlink>? = null

    override fun toJson(writer: JsonWriter, value: Hyperlink?) {
        writeHyperlink(writer, value)
    }

    override fun fromJson(reader: JsonReader): Hyperlink {
        reader.beginObject()
        // All 32 bits start set, and each set bit asks the default-argument constructor to use
        // that parameter's default. Only bit 5 (isStripped, the sixth parameter) is ever cleared.
        var mask = -1
        var rect: String? = null
        var targetURI: String? = null
        var targetUID: Int? = null
        var targetUIDPage: Int? = null
        var pageNumber: Int? = null
        var isStripped: Boolean? = false

        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
                // A JSON null for rect or pageNumber throws right away, but a missing one is
                // caught only after the loop.
                0 -> rect = rectAdapter.fromJson(reader) ?: throw Util.unexpectedNull("rect", "rect", reader)
                1 -> targetURI = targetURIAdapter.fromJson(reader)
                2 -> targetUID = targetUIDAdapter.fromJson(reader)
                3 -> targetUIDPage = targetUIDAdapter.fromJson(reader)
                4 -> pageNumber = pageNumberAdapter.fromJson(reader) ?: throw Util.unexpectedNull("pageNumber", "pageNumber", reader)
                5 -> {
                    isStripped = isStrippedAdapter.fromJson(reader) ?: throw Util.unexpectedNull("isStripped", "isStripped", reader)
                    // Clear bit 5: isStripped was given, so its default is not used
                    mask = mask and 0xffffffdf.toInt()
                }
            }
        }

        reader.endObject()
        // -1 with bit 5 (0x20) cleared is -33, so this case means isStripped was read and no
        // default is needed. The !! cannot fail here, because a null value already threw in the
        // loop.
        if (mask == -33) {
            return Hyperlink(
                rect = rect ?: throw Util.missingProperty("rect", "rect", reader),
                targetURI = targetURI,
                targetUID = targetUID,
                targetUIDPage = targetUIDPage,
                pageNumber = pageNumber ?: throw Util.missingProperty("pageNumber", "pageNumber", reader),
                isStripped = isStripped!!
            )
        }

        // The parameter types follow the six properties in order, then the int mask and the marker
        // slot, and the marker is passed as null.
        val localConstructor = cachedConstructor ?: Hyperlink::class.java.getDeclaredConstructor(
            String::class.java,
            String::class.java,
            Int::class.javaObjectType,
            Int::class.javaObjectType,
            Int::class.java,
            Boolean::class.java,
            Int::class.java,
            Util.DEFAULT_CONSTRUCTOR_MARKER
        ).also { cachedConstructor = it }

        return localConstructor.newInstance(
            rect ?: throw Util.missingProperty("rect", "rect", reader),
            targetURI,
            targetUID,
            targetUIDPage,
            pageNumber ?: throw Util.missingProperty("pageNumber", "pageNumber", reader),
            isStripped,
            mask,
            null
        )
    }

    /**
     * This throws rather than writing null; callers who need null output wrap the adapter with
     * nullSafe().
     */
    fun writeHyperlink(writer: JsonWriter, value: Hyperlink?) {
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("rect")
        rectAdapter.toJson(writer, value.rect)
        writer.name("targetURI")
        targetURIAdapter.toJson(writer, value.targetURI)
        writer.name("targetUID")
        targetUIDAdapter.toJson(writer, value.targetUID)
        writer.name("targetUIDPage")
        targetUIDAdapter.toJson(writer, value.targetUIDPage)
        writer.name("pageNumber")
        pageNumberAdapter.toJson(writer, value.pageNumber)
        writer.name("isStripped")
        isStrippedAdapter.toJson(writer, value.isStripped)
        writer.endObject()
    }

    override fun toString(): String {
        return StringBuilder(43).append("GeneratedJsonAdapter(").append("ContentFile.Hyperlink").append(')').toString()
    }
}
