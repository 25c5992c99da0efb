/*
 * Holds one attachment's metadata; every field has a default, and duration, round and poster stay
 * null when absent.
 */
package net.selnotra.android

data class MessageAttachment(
  val id: String = "",
  val name: String = "",
  val type: String = "application/octet-stream",
  val size: Int = 0,
  val iv: String = "",
  val key: String = "",
  val duration: Int? = null,
  val round: Boolean? = null,
  val poster: String? = null
)
