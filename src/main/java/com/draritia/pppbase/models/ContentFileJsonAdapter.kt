/*
 * Reads and writes ContentFile as JSON, mapping downloadURL to directDownloadUri and hyperlinks to
 * hyperlinkFile. fromJson first gathers every known member into locals. It then constructs the
 * object from the three required values and applies the optional ones in apply, because those are
 * mutable properties and not constructor parameters. Set flags record whether a key appeared, so
 * an absent key keeps the property's default while an explicit null overwrites it. toJson writes
 * all eight keys in a fixed order.
 */
package com.draritia.pppbase.models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

class ContentFileJsonAdapter(moshi: Moshi) : JsonAdapter<ContentFile>() {
  /**
   * The order of these names fixes the indexes 0 to 7 used by the when branches in fromJson.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("name", "directDownloadUri",
      "fileSize", "extractedText", "pages", "hyperlinkFile", "md5", "sha256")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "name")

  private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.javaPrimitiveType,
      emptySet(), "fileSize")

  /**
   * This nullable string adapter is also reused for md5 and sha256, so all three accept JSON null.
   */
  private val extractedTextAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "extractedText")

  /**
   * The boxed Int type gives a nullable adapter, so pages may be null, whereas fileSize is read
   * through the primitive adapter and must be present and non-null.
   */
  private val pagesAdapter: JsonAdapter<Int?> = moshi.adapter(Int::class.javaObjectType, emptySet(), "pages")

  private val hyperlinksAdapter: JsonAdapter<List<ContentFile.Hyperlink>> =
      moshi.adapter(Types.newParameterizedType(List::class.java, ContentFile.Hyperlink::class.java), emptySet(),
      "hyperlinks")

  override fun toString(): String = buildString(33) {
      append("GeneratedJsonAdapter(").append("ContentFile").append(')') }

  override fun fromJson(reader: JsonReader): ContentFile {
    reader.beginObject()
    var name: String? = null
    var downloadURL: String? = null
    var fileSize: Int? = null
    var extractedText: String? = null
    // Each flag separates a key given as null from an absent key, because both leave the local
    // null.
    var extractedTextSet = false
    var pages: Int? = null
    var pagesSet = false
    var hyperlinks: List<ContentFile.Hyperlink>? = null
    var md5: String? = null
    var md5Set = false
    var sha256: String? = null
    var sha256Set = false
    while (reader.hasNext()) {
      // A repeated key overwrites the earlier value, and its Set flag stays true.
      when (reader.selectName(options)) {
        0 -> {
          name = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("name", "name",
              reader)
        }
        1 -> {
          downloadURL = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("downloadURL",
              "directDownloadUri", reader)
        }
        2 -> {
          fileSize = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("fileSize",
              "fileSize", reader)
        }
        3 -> {
          extractedText = extractedTextAdapter.fromJson(reader)
          extractedTextSet = true
        }
        4 -> {
          pages = pagesAdapter.fromJson(reader)
          pagesSet = true
        }
        5 -> {
          // Unlike the other optional members, hyperlinkFile may be absent but may not be null.
          hyperlinks = hyperlinksAdapter.fromJson(reader) ?: throw Util.unexpectedNull("hyperlinks",
              "hyperlinkFile", reader)
        }
        6 -> {
          md5 = extractedTextAdapter.fromJson(reader)
          md5Set = true
        }
        7 -> {
          sha256 = extractedTextAdapter.fromJson(reader)
          sha256Set = true
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // A missing name, directDownloadUri or fileSize throws missingProperty before any optional
    // value is applied.
    return ContentFile(
        name = name ?: throw Util.missingProperty("name", "name", reader),
        downloadURL = downloadURL ?: throw Util.missingProperty("downloadURL",
            "directDownloadUri", reader),
        fileSize = fileSize ?: throw Util.missingProperty("fileSize", "fileSize", reader)
    ).apply {
      // When extractedText is absent, the property keeps whatever value the constructor left.
      if (extractedTextSet) {
        this.extractedText = extractedText
      }
      if (pagesSet) {
        this.pages = pages
      }
      // When hyperlinkFile is absent, the empty list set by the constructor is kept.
      this.hyperlinks = hyperlinks ?: this.hyperlinks
      if (md5Set) {
        this.md5 = md5
      }
      if (sha256Set) {
        this.sha256 = sha256
      }
    }
  }

  override fun toJson(writer: JsonWriter, value: ContentFile?) {
    if (value == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("name")
    stringAdapter.toJson(writer, value.name)
    writer.name("directDownloadUri")
    stringAdapter.toJson(writer, value.downloadURL)
    writer.name("fileSize")
    intAdapter.toJson(writer, value.fileSize)
    // Whether a null optional property appears as JSON null or is left out depends on the writer's
    // serializeNulls setting.
    writer.name("extractedText")
    extractedTextAdapter.toJson(writer, value.extractedText)
    writer.name("pages")
    pagesAdapter.toJson(writer, value.pages)
    writer.name("hyperlinkFile")
    // hyperlinks is never null here, so this key always carries an array, which is empty when
    // there are no links.
    hyperlinksAdapter.toJson(writer, value.hyperlinks)
    writer.name("md5")
    extractedTextAdapter.toJson(writer, value.md5)
    writer.name("sha256")
    extractedTextAdapter.toJson(writer, value.sha256)
    writer.endObject()
  }
}
