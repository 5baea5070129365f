/*
 * Region record: numeric id, short and long names, sort order.
 */
package com.draritia.pppbase.models

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class Region(
  val id: Int,
  val shortName: String,
  val longName: String,
  val sortOrder: Int,
)
