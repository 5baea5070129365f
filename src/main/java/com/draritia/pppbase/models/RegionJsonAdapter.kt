/*
 * Converts Region objects to and from JSON objects with the keys id, shortName, longName and
 * sortOrder, using Moshi. fromJson matches each key against a prebuilt options table, reads the
 * value through a shared Int or String adapter, and builds the Region only after the object
 * closes, so all four keys must be present and non-null. toJson hands off to writeRegion, which
 * writes the four keys in a fixed order. Unknown keys are skipped, and if a key repeats, the last
 * value read wins.
 */
package com.draritia.pppbase.models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

@Suppress("DEPRECATION", "unused")
class RegionJsonAdapter(moshi: Moshi) : JsonAdapter<Region>() {
  /**
   * The index of each name here must match the when branches in fromJson: selectName returns 0 for
   * id through 3 for sortOrder, and -1 for any other name.
   */
  private val options: JsonReader.Options = JsonReader.Options.of(
      "id",
      "shortName",
      "longName",
      "sortOrder"
  )

  /**
   * One Int adapter serves both id and sortOrder, even though it is requested under the name "id".
   */
  private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.javaPrimitiveType,
      emptySet(), "id")

  /**
   * Shared by shortName and longName, both of which are non-null.
   */
  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "shortName")

  override fun toJson(writer: JsonWriter, value: Region?) {
    writeRegion(writer, value)
  }

  override fun fromJson(reader: JsonReader): Region {
    reader.beginObject()
    // A null local means the key has not appeared yet, because an explicit JSON null throws before
    // it can be assigned.
    var id: Int? = null
    var shortName: String? = null
    var longName: String? = null
    var sortOrder: Int? = null
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          // Skipping only the name would leave its value to be read as the next name, so the value
          // is skipped as well.
          reader.skipValue()
        }
        0 -> {
          // A JSON null throws unexpectedNull here, so an explicit null reports a different error
          // from a missing key.
          id = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("id", "id", reader)
        }
        1 -> {
          shortName = stringAdapter.fromJson(reader) ?: throw
              Util.unexpectedNull("shortName", "shortName", reader)
        }
        2 -> {
          longName =
              stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("longName", "longName",
                  reader)
        }
        3 -> {
          sortOrder = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("sortOrder",
              "sortOrder", reader)
        }
      }
    }
    // The object must be fully consumed before building, so that every key has had its chance to
    // appear.
    reader.endObject()

    // Any absent key throws missingProperty; for example, {"id":1,"shortName":"a","longName":"b"}
    // fails on sortOrder.
    return Region(
        id = id ?: throw Util.missingProperty("id", "id", reader),
        shortName = shortName ?: throw Util.missingProperty("shortName", "shortName", reader),
        longName = longName ?: throw Util.missingProperty("longName", "longName", reader),
        sortOrder = sortOrder ?: throw Util.missingProperty("sortOrder", "sortOrder", reader)
    )
  }

  fun writeRegion(writer: JsonWriter, value: Region?) {
    // Null is rejected outright; callers that need nullable output must wrap this adapter with
    // nullSafe().
    if (value == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("id")
    intAdapter.toJson(writer, value.id)
    writer.name("shortName")
    stringAdapter.toJson(writer, value.shortName)
    writer.name("longName")
    stringAdapter.toJson(writer, value.longName)
    writer.name("sortOrder")
    intAdapter.toJson(writer, value.sortOrder)
    writer.endObject()
  }

  override fun toString(): String {
    // 28 is the exact length of the returned name, so the builder never has to grow.
    return (28).let { size ->
      StringBuilder(size).apply {
        append("GeneratedJsonAdapter(").append("Region").append(')')
      }
    }.toString()
  }
}
