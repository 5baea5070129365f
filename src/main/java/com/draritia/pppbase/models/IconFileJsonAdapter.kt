/*
 * Converts IconFile values to and from JSON objects for Moshi. fromJson walks the object's keys,
 * matches each against a fixed option list and collects the values into locals. It then builds the
 * IconFile from the three required values and only afterwards sets md5 and sha256. The JSON key
 * directDownloadUri fills the downloadURL property. toJson writes all five keys in one fixed
 * order.
 */
package com.draritia.pppbase.models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.`internal`.Util

class IconFileJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<IconFile>() {
  /**
   * Positions in this list are the indices that fromJson's when branches match on, for example 0
   * for name and 4 for sha256, so a reorder here needs the branches changed too.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("name", "directDownloadUri",
      "fileSize", "md5", "sha256")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "name")

  private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.javaPrimitiveType,
      emptySet(), "fileSize")

  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "md5")

  override fun fromJson(reader: JsonReader): IconFile {
    var name: String? = null
    var downloadURL: String? = null
    var fileSize: Int? = null
    var md5: String? = null
    // The set flags tell an explicit JSON null apart from an absent key: only a key that is
    // present replaces whatever md5 or sha256 the new IconFile already holds.
    var md5Set = false
    var sha256: String? = null
    var sha256Set = false

    reader.beginObject()
    while (reader.hasNext()) {
      // selectName gives -1 for keys not in options, and a repeated key overwrites the earlier
      // value.
      when (reader.selectName(options)) {
        0 -> name = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("name", "name",
            reader)
        1 -> downloadURL = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("downloadURL",
            "directDownloadUri", reader)
        2 -> fileSize = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("fileSize",
            "fileSize", reader)
        3 -> {
          md5 = nullableStringAdapter.fromJson(reader)
          md5Set = true
        }
        4 -> {
          sha256 = nullableStringAdapter.fromJson(reader)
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
    // A missing name, directDownloadUri or fileSize throws here, after the whole object has been
    // consumed.
    return IconFile(
        name = name ?: throw Util.missingProperty("name", "name", reader),
        downloadURL
            = downloadURL ?: throw Util.missingProperty("downloadURL",
            "directDownloadUri", reader),
        fileSize = fileSize ?: throw Util.missingProperty("fileSize", "fileSize", reader)
    ).apply {
      if (md5Set) {
        this.md5 = md5
      }
      if (sha256Set) {
        this.sha256 = sha256
      }
    }
  }

  override fun toJson(writer: JsonWriter, value_: IconFile?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("name")
    stringAdapter.toJson(writer, value_.name)
    writer.name("directDownloadUri")
    stringAdapter.toJson(writer, value_.downloadURL)
    writer.name("fileSize")
    intAdapter.toJson(writer, value_.fileSize)
    writer.name("md5")
    nullableStringAdapter.toJson(writer, value_.md5)
    writer.name("sha256")
    nullableStringAdapter.toJson(writer, value_.sha256)
    writer.endObject()
  }

  /**
   * Capacity 30 is the exact length of GeneratedJsonAdapter(IconFile): 21 + 8 + 1 characters.
   */
  override fun toString(): String = buildString(30) {
    append("GeneratedJsonAdapter(").append("IconFile").append(')')
  }
}
