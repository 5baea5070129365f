/*
 * Converts Contact.ContactNumber to and from a JSON object with string members label and number
 * and an integer member sortOrder, all required and non-null. fromJson reads the members in any
 * order into nullable locals and skips unknown keys. It builds the object only after the whole
 * JSON object has been consumed, so a missing key is reported by name. toJson writes the three
 * keys in a fixed order.
 */
package com.draritia.pppbase.models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class Contact_ContactNumberJsonAdapter(moshi: Moshi) :
    JsonAdapter<Contact.ContactNumber>() {
  /**
   * The positions in this list give the indexes used by the when branches below: label 0, number 1
   * and sortOrder 2.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("label", "number", "sortOrder")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "label")

  /**
   * This adapter is for the primitive int type, so sortOrder must be a JSON number that fits in an
   * Int, for example 3 but not 3.5.
   */
  private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.javaPrimitiveType,
      emptySet(), "sortOrder")

  /**
   * The capacity of 43 matches the built text: 21 for the prefix, 21 for Contact.ContactNumber and
   * 1 for the parenthesis.
   */
  override fun toString(): String = buildString(43) {
      append("GeneratedJsonAdapter(").append("Contact.ContactNumber").append(')') }

  override fun fromJson(reader: JsonReader): Contact.ContactNumber {
    reader.beginObject()
    var label: String? = null
    var number: String? = null
    var sortOrder: Int? = null
    while (reader.hasNext()) {
      // Each branch overwrites its local, so when a key is repeated the last occurrence wins.
      when (reader.selectName(options)) {
        0 -> {
          label = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("label", "label",
              reader)
        }
        1 -> {
          number = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("number", "number",
              reader)
        }
        2 -> {
          sortOrder = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("sortOrder",
              "sortOrder", reader)
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // Each elvis checks a member that never appeared in the JSON, so an input of only label and
    // number fails on sortOrder.
    return Contact.ContactNumber(
        label = label ?: throw Util.missingProperty("label", "label", reader),
        number = number ?: throw Util.missingProperty("number", "number", reader),
        sortOrder = sortOrder ?: throw Util.missingProperty("sortOrder", "sortOrder", reader)
    )
  }

  override fun toJson(writer: JsonWriter, value: Contact.ContactNumber?) {
    if (value == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("label")
    stringAdapter.toJson(writer, value.label)
    writer.name("number")
    stringAdapter.toJson(writer, value.number)
    writer.name("sortOrder")
    intAdapter.toJson(writer, value.sortOrder)
    writer.endObject()
  }
}
