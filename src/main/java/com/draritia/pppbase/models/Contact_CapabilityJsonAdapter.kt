/*
 * Converts Contact.Capability to and from a JSON object with two required, non-null string
 * members, name and category. fromJson accepts the members in any order and collects them first,
 * then builds the object after the closing brace. toJson always writes both keys in the same
 * order.
 */
package com.draritia.pppbase.models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class Contact_CapabilityJsonAdapter(moshi: Moshi) : JsonAdapter<Contact.Capability>() {
  /**
   * selectName returns the position of a key in this list, so 0 is name and 1 is category, and any
   * other key gives -1.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("name", "category")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "name")

  /**
   * The capacity of 40 is the exact length of GeneratedJsonAdapter(Contact.Capability): 21 for the
   * prefix, 18 for the type name and 1 for the closing parenthesis.
   */
  override fun toString(): String = buildString(40) {
      append("GeneratedJsonAdapter(").append("Contact.Capability").append(')') }

  override fun fromJson(reader: JsonReader): Contact.Capability {
    reader.beginObject()
    var name: String? = null
    var category: String? = null
    while (reader.hasNext()) {
      // A key that appears twice keeps its last value, because each read overwrites the local.
      when (reader.selectName(options)) {
        0 -> {
          name = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("name", "name",
              reader)
        }
        1 -> {
          category = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("category",
              "category", reader)
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // An absent key throws missingProperty here, while an explicit null has already thrown
    // unexpectedNull during the loop.
    return Contact.Capability(
        name = name ?: throw Util.missingProperty("name", "name", reader),
        category = category ?: throw Util.missingProperty("category", "category", reader)
    )
  }

  override fun toJson(writer: JsonWriter, value: Contact.Capability?) {
    if (value == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("name")
    stringAdapter.toJson(writer, value.name)
    writer.name("category")
    stringAdapter.toJson(writer, value.category)
    writer.endObject()
  }
}
