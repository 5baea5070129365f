/*
 * Reads and writes Message objects as JSON for Moshi. fromJson scans the object's keys against a
 * seven-entry option list and keeps each value in a local. It passes them all to the Message
 * constructor once the object ends. message, restricted, androidMessage and expireOn are required
 * and rejected when null, while the three Int fields accept null and are null when absent. toJson
 * writes all seven keys in constructor order.
 */
package com.draritia.pppbase.models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.`internal`.Util

class MessageJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<Message>() {
  /**
   * Positions here are the indices matched in fromJson: 0 is message and 6 is targetSetMeta, so
   * this order and the when branches must change together.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("message", "restricted",
      "androidMessage", "minAppVersionCodeAndroid", "maxAppVersionCodeAndroid", "expireOn",
      "targetSetMeta")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "message")

  private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.javaPrimitiveType,
      emptySet(), "restricted")

  /**
   * javaObjectType asks for the boxed Integer adapter, which lets the two version bounds and
   * targetSetMeta hold null.
   */
  private val nullableIntAdapter: JsonAdapter<Int?> = moshi.adapter(Int::class.javaObjectType,
      emptySet(), "minAppVersionCodeAndroid")

  override fun fromJson(reader: JsonReader): Message {
    var message: String? = null
    var restricted: Boolean? = null
    var androidMessage: Boolean? = null
    var minAppVersionCodeAndroid: Int? = null
    var maxAppVersionCodeAndroid: Int? = null
    var expireOn: String? = null
    var targetSetMeta: Int? = null

    reader.beginObject()
    while (reader.hasNext()) {
      // A key seen twice keeps its last value, and -1 marks a key not in options.
      when (reader.selectName(options)) {
        0 -> message = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("message",
            "message", reader)
        1 -> restricted = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("restricted",
            "restricted", reader)
        2 -> androidMessage = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("androidMessage",
            "androidMessage", reader)
        // No set flag is needed here: an absent key and an explicit null both leave null, which
        // the constructor parameter accepts.
        3 -> minAppVersionCodeAndroid = nullableIntAdapter.fromJson(reader)
        4 -> maxAppVersionCodeAndroid = nullableIntAdapter.fromJson(reader)
        5 -> expireOn = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("expireOn",
            "expireOn", reader)
        6 -> targetSetMeta = nullableIntAdapter.fromJson(reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // Required values are checked only after endObject, so a missing key is reported with the
    // reader at the end of the object.
    return Message(
        message = message ?: throw Util.missingProperty("message", "message", reader),
        restricted = restricted ?: throw Util.missingProperty("restricted",
            "restricted", reader),
        androidMessage = androidMessage ?: throw Util.missingProperty("androidMessage",
            "androidMessage", reader),
        minAppVersionCodeAndroid = minAppVersionCodeAndroid,
        maxAppVersionCodeAndroid = maxAppVersionCodeAndroid,
        expireOn = expireOn ?: throw Util.missingProperty("expireOn", "expireOn", reader),
        targetSetMeta = targetSetMeta
    )
  }

  override fun toJson(writer: JsonWriter, value_: Message?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("message")
    stringAdapter.toJson(writer, value_.message)
    writer.name("restricted")
    booleanAdapter.toJson(writer, value_.restricted)
    writer.name("androidMessage")
    booleanAdapter.toJson(writer, value_.androidMessage)
    writer.name("minAppVersionCodeAndroid")
    nullableIntAdapter.toJson(writer, value_.minAppVersionCodeAndroid)
    writer.name("maxAppVersionCodeAndroid")
    nullableIntAdapter.toJson(writer, value_.maxAppVersionCodeAndroid)
    writer.name("expireOn")
    stringAdapter.toJson(writer, value_.expireOn)
    writer.name("targetSetMeta")
    nullableIntAdapter.toJson(writer, value_.targetSetMeta)
    writer.endObject()
  }

  /**
   * 29 is the length of GeneratedJsonAdapter(Message): 21 + 7 + 1.
   */
  override fun toString(): String = buildString(29) {
    append("GeneratedJsonAdapter(").append("Message").append(')')
  }
}
