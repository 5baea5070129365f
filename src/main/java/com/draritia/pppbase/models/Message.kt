/*
 * Message record: text, restriction and Android flags, optional version-code bounds, expiry,
 * targetSetMeta.
 */
package com.draritia.pppbase.models

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class Message(
  val message: String,
  val restricted: Boolean,
  val androidMessage: Boolean,
  val minAppVersionCodeAndroid: Int?,
  val maxAppVersionCodeAndroid: Int?,
  val expireOn: String,
  val targetSetMeta: Int?,
)
